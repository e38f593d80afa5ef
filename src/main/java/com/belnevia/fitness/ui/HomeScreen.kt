/*
 * Draws the fitness app's home screen with Compose from a single MainUiState snapshot. Every user
 * action except expanding the routine list goes out through the callback lambdas that HomeScreen
 * receives. The wide left column holds the header chips, an optional update banner, the
 * recommendation card with its start and discard buttons, and a strip of day tiles. The narrower
 * right column scrolls and holds the preference toggles, the voice choice, an expandable routine
 * list and the latest sessions. The screen keeps only the expanded flag itself and reads
 * everything else from state on each recomposition; DayLightCell and ToggleChip are private
 * helpers for one day tile and one selectable chip.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnevia.fitness.BuildConfig
import com.belnevia.fitness.workout.MainUiState

/**
 * Nothing here changes data: buttons and chips only call the matching lambda, and what is shown
 * changes only when a new MainUiState arrives or the local expanded flag flips.
 */
@Composable
fun HomeScreen(
    state: MainUiState,
    onStartRecommended: () -> Unit,
    onDiscardAndRestartFresh: () -> Unit,
    onStartRoutine: (String) -> Unit,
    onOpenCalib: () -> Unit,
    onRefreshCloud: () -> Unit,
    onCheckUpdate: () -> Unit,
    onDownloadAndInstallUpdate: () -> Unit,
    onToggleLoose: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleVoice: () -> Unit,
    onToggleAiCoach: () -> Unit,
    onSelectVoice: (String) -> Unit,
) {
    // Both are null when cloudData or its field is missing, and every use below falls back to
    // built-in text or zeros, so the screen still renders before any cloud data has loaded.
    val rec = state.cloudData?.recommendation
    val summary = state.cloudData?.summary
    // Held with remember and not saved, so the flag survives recomposition but returns to
    // collapsed if HomeScreen leaves composition or the activity is recreated.
    var manualExpanded by remember { mutableStateOf(false) }

    // The two child columns split the width left after the 20 dp padding and the 18 dp gap in a
    // 0.62 to 0.38 ratio.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // SpaceBetween together with fillMaxHeight keeps the header and recommendation block at
        // the top and the day-tile card at the bottom, with any spare height between them; unlike
        // the right column, this one does not scroll.
        Column(
            modifier = Modifier
                .weight(0.62f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "大白 · 客厅智能康复私教",
                        color = AppColors.text,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The version chip is also the manual check-for-update trigger.
                        Surface(
                            modifier = Modifier.clickable(onClick = onCheckUpdate),
                            shape = RoundedCornerShape(99.dp),
                            color = AppColors.card,
                            border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                        ) {
                            // A VERSION_NAME of "unknown" shows "v?"; any other name is shown with
                            // a "v" prefix.
                            Text(
                                "🚀 ${if (BuildConfig.VERSION_NAME == "unknown") "v?" else "v${BuildConfig.VERSION_NAME}"}",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                color = AppColors.text,
                                fontSize = 13.sp,
                            )
                        }

                        // The label switches to the syncing text while state.cloudLoading is true,
                        // but clicks are not turned off during loading, so onRefreshCloud can be
                        // called again mid-sync.
                        Surface(
                            modifier = Modifier.clickable(onClick = onRefreshCloud),
                            shape = RoundedCornerShape(99.dp),
                            color = AppColors.card,
                            border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                        ) {
                            Text(
                                if (state.cloudLoading) "☁️ 同步中..." else "☁️ 刷新D1打卡",
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                                color = AppColors.primary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }

                // Read once into a local val so the banner's condition, colours, text and button
                // all test the same value.
                val availableUpdate = state.availableUpdate
                // The banner appears for an available update or for a non-blank status message,
                // and with neither nothing is drawn. When updateStatusText is null, this condition
                // means availableUpdate is set, so the fallback text below has a version name to
                // show.
                if (availableUpdate != null || !state.updateStatusText.isNullOrBlank()) {
                    // The banner uses primary fill and border only when there is an update to
                    // install; a status message alone gets the plain card style.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = if (availableUpdate != null) AppColors.primary.copy(alpha = 0.16f) else AppColors.card,
                        border = androidx.compose.foundation.BorderStroke(
                            1.dp,
                            if (availableUpdate != null) AppColors.primary else AppColors.cardBorder,
                        ),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Any non-null updateStatusText takes the place of the new-version
                            // line, even while an update is available.
                            Text(
                                state.updateStatusText ?: "发现新版本 v${availableUpdate?.versionName}",
                                modifier = Modifier.weight(1f),
                                color = AppColors.text,
                                fontSize = 13.sp,
                            )
                            // The download button exists only when there is an update. It is
                            // disabled while updateDownloading is true, so a second tap cannot
                            // start another download.
                            if (availableUpdate != null) {
                                Spacer(Modifier.width(10.dp))
                                Button(
                                    onClick = onDownloadAndInstallUpdate,
                                    enabled = !state.updateDownloading,
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = AppColors.green,
                                        contentColor = Color(0xFF052E16),
                                    ),
                                ) {
                                    if (state.updateDownloading) {
                                        // updateProgress is already the percent (0–100) that the
                                        // download reports, so 45 shows "45%".
                                        Text("更新中 ${state.updateProgress}%")
                                    } else {
                                        Text("立即下载安装")
                                    }
                                }
                            }
                        }
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = AppColors.card,
                    border = androidx.compose.foundation.BorderStroke(1.5.dp, AppColors.primary.copy(alpha = 0.5f)),
                ) {
                    Column(
                        modifier = Modifier.padding(22.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Surface(
                            shape = RoundedCornerShape(99.dp),
                            color = AppColors.primary.copy(alpha = 0.16f),
                        ) {
                            // rec is passed on as it is, so it is null whenever no recommendation
                            // has loaded.
                            RecommendationArt(info = rec, modifier = Modifier)
                        }

                        // Without a recommendation, a fixed default title and reason are shown, so
                        // the card never appears empty.
                        Text(rec?.title ?: "A 日全套 · 臀腿髋主导", color = AppColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Text(
                            rec?.reason ?: "客厅 12.7 寸大屏外放跟练，喊“教练看一下”随时视觉纠偏",
                            color = AppColors.subText,
                            fontSize = 15.sp,
                        )

                        // A cloud error adds an amber line under the reason but hides neither the
                        // recommendation nor the start button.
                        if (state.cloudError != null) {
                            Text("⚠️ 云端提示：${state.cloudError}", color = AppColors.amber, fontSize = 13.sp)
                        }

                        Spacer(Modifier.height(6.dp))

                        // The same onStartRecommended callback runs in both cases; canResume
                        // changes only the label below.
                        Button(
                            onClick = onStartRecommended,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(68.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppColors.primary,
                                contentColor = Color(0xFF04131E),
                            ),
                        ) {
                            // The check compares with true, so a null rec, or a null canResume if
                            // the field allows it, counts as not resumable and gives the
                            // start-from-scratch label.
                            val label = if (rec?.canResume == true) {
                                "▶️ 继续今日训练 · 最近步骤 + 5秒倒计时"
                            } else {
                                "▶️ 开始从头跟练 · 5s倒计时开练"
                            }
                            Text(label)
                        }

                        // The discard button appears when either a resume session or an unfinished
                        // session for today is present. It can therefore show even when canResume
                        // is not true and the main button offers a fresh start.
                        if (rec?.resumeSession != null || state.cloudData?.unfinishedToday != null) {
                            OutlinedButton(
                                onClick = onDiscardAndRestartFresh,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(44.dp),
                                shape = RoundedCornerShape(12.dp),
                                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.amber.copy(alpha = 0.65f)),
                            ) {
                                Text("🗑 不要续传，清掉续传记录并从头重新打卡", color = AppColors.text, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = AppColors.card,
                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("近 7 天自动亮灯", color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // Missing summary data shows as 0 for days this week, streak days and
                        // today's minutes, e.g. "本周 0 天 · 连续 0 天 · 今日 0 分".
                        Text(
                            "本周 ${summary?.weekDays ?: 0} 天 · 连续 ${summary?.streakDays ?: 0} 天 · 今日 ${summary?.todayMinutes ?: 0} 分",
                            color = AppColors.green,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With no day data, seven placeholder tiles D1 to D7 are drawn with "--"
                        // and status "none", and the last one (idx 6) is outlined as today.
                        // Otherwise there is one tile per entry, whatever the list length, and
                        // each has weight 1, so five entries give five wider tiles filling the
                        // row.
                        val last7 = state.cloudData?.last7Days ?: emptyList()
                        if (last7.isEmpty()) {
                            repeat(7) { idx ->
                                DayLightCell(
                                    label = "D${idx + 1}",
                                    dayNum = "--",
                                    status = "none",
                                    minutes = 0,
                                    today = idx == 6,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        } else {
                            last7.forEach { d ->
                                DayLightCell(
                                    label = d.shortLabel,
                                    dayNum = d.dayNum,
                                    status = d.status,
                                    minutes = d.minutes,
                                    today = d.isToday,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
            }
        }

        // This column scrolls, so the expanded routine list and the sessions card can grow past
        // the screen height without squeezing the left column.
        Column(
            modifier = Modifier
                .weight(0.38f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = AppColors.card,
                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("支架校准与偏好开关", color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The two buttons take equal widths through weight(1f).
                        OutlinedButton(
                            onClick = onOpenCalib,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.6f)),
                        ) {
                            Text("🧭 复核支架功能")
                        }
                        OutlinedButton(
                            onClick = onToggleLoose,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                        ) {
                            // The label only mirrors state.prefs.loose; flipping the flag is left
                            // to onToggleLoose. The same flag also lengthens the routine totals
                            // computed further down.
                            Text(if (state.prefs.loose) "🟡 宽松模式 +5秒" else "🔴 标准模式")
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each chip shows its preference's current value and calls its own toggle
                        // callback; all three share the row width equally.
                        ToggleChip(
                            label = if (state.prefs.aiCoach) "🤖 私教：开" else "🤖 私教：关",
                            active = state.prefs.aiCoach,
                            onClick = onToggleAiCoach,
                            modifier = Modifier.weight(1f),
                        )
                        ToggleChip(
                            label = if (state.prefs.voice) "🔊 语音：开" else "🔇 语音：关",
                            active = state.prefs.voice,
                            onClick = onToggleVoice,
                            modifier = Modifier.weight(1f),
                        )
                        ToggleChip(
                            label = if (state.prefs.sound) "🔔 滴声：开" else "🔕 滴声：关",
                            active = state.prefs.sound,
                            onClick = onToggleSound,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A fixed list of three voice ids, each paired with a display label. A
                        // chip is active only when prefs.ttsVoice equals its id exactly, so a
                        // stored voice outside this list leaves no chip highlighted. Tapping a
                        // chip passes the id, not the label, to onSelectVoice.
                        listOf(
                            "zh-CN-YunxiNeural" to "男教练·云希",
                            "zh-CN-YunjianNeural" to "稳重·云健",
                            "zh-CN-XiaoxiaoNeural" to "女声·晓晓",
                        ).forEach { (voice, label) ->
                            ToggleChip(
                                label = label,
                                active = state.prefs.ttsVoice == voice,
                                onClick = { onSelectVoice(voice) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = AppColors.card,
                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The whole header row, not only the arrow text, flips manualExpanded.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { manualExpanded = !manualExpanded },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("📋 全部 7 套训练自选", color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (manualExpanded) "收起 ▲" else "展开 ▼",
                            color = AppColors.primary,
                            fontSize = 14.sp,
                        )
                    }
                    if (manualExpanded) {
                        // Totals are recomputed on every recomposition while the list is open, so
                        // they follow the current loose flag. Example: steps move 30 s, rest 15 s
                        // and one step of another type at 40 s give 85 in standard mode and 35 +
                        // 20 + 40 = 95 in loose mode.
                        state.routines.forEach { routine ->
                            // Loose mode gives move/rest/switch steps 5 extra seconds each.
                            val totalSec = routine.steps.sumOf { s ->
                                if (state.prefs.loose && (s.type == "move" || s.type == "rest" || s.type == "switch")) {
                                    s.sec + 5
                                } else {
                                    s.sec
                                }
                            }
                            // Tapping a card starts that routine by its key through
                            // onStartRoutine, apart from the recommended start button.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onStartRoutine(routine.key) },
                                shape = RoundedCornerShape(12.dp),
                                color = AppColors.bg,
                                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                            ) {
                                RoutineCardContent(routine = routine, totalSec = totalSec)
                            }
                        }
                    }
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = AppColors.card,
                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("最近训练流水", color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Shows at most the first five sessions, in the order the list holds them.
                    // Missing cloud data or a missing sessions list both give an empty list and
                    // the placeholder message.
                    val rows = state.cloudData?.sessions?.take(5) ?: emptyList()
                    if (rows.isEmpty()) {
                        Text("暂无云端流水，完成首次跟练将自动记录到这里。", color = AppColors.subText, fontSize = 13.sp)
                    } else {
                        // Whole minutes use integer division with a floor of 1: 30 s gives 0,
                        // which is raised to 1, and 150 s gives 2.
                        rows.forEach { row ->
                            val minutes = (row.durationSec / 60).coerceAtLeast(1)
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The title stays on one line and ends with an ellipsis, so the
                                // status text on the right keeps its full width.
                                Text(
                                    "${row.dateCn} · ${row.routineTitle}",
                                    modifier = Modifier.weight(1f),
                                    color = AppColors.text,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Only completed == 1 counts as finished (check mark, green). Any
                                // other value shows the pause mark in amber.
                                Text(
                                    "${if (row.completed == 1) "✅" else "⏸"} ${minutes}分",
                                    color = if (row.completed == 1) AppColors.green else AppColors.amber,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One tile in the day strip. Its fill comes from status, its border from today and status, and its
 * bottom line from minutes; status is matched against the exact strings "done" and "partial".
 */
@Composable
private fun DayLightCell(label: String, dayNum: String, status: String, minutes: Int, today: Boolean, modifier: Modifier = Modifier) {
    // Any status other than "done" or "partial", including the placeholder "none", uses the plain
    // screen background.
    val bg = when (status) {
        "done" -> AppColors.green.copy(alpha = 0.22f)
        "partial" -> AppColors.amber.copy(alpha = 0.2f)
        else -> AppColors.bg
    }
    // today is checked first, so today's tile always gets the primary border even when it is done.
    // For example, a finished today tile has a green fill and a 1.5 dp primary border.
    val border = when {
        today -> AppColors.primary
        status == "done" -> AppColors.green.copy(alpha = 0.7f)
        else -> AppColors.cardBorder
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = bg,
        border = androidx.compose.foundation.BorderStroke(if (today) 1.5.dp else 1.dp, border),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(label, color = AppColors.subText, fontSize = 12.sp)
            Text(
                dayNum,
                color = AppColors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // Zero or negative minutes show a dash. The text is green only for "done", so a
            // partial day with minutes uses the secondary colour.
            Text(
                if (minutes > 0) "${minutes}m" else "—",
                color = if (status == "done") AppColors.green else AppColors.subText,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * The whole surface is the click target, and active switches fill, border and text colour
 * together, so selection reads the same way in every chip row.
 */
@Composable
private fun ToggleChip(label: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (active) AppColors.primary.copy(alpha = 0.2f) else AppColors.bg,
        border = androidx.compose.foundation.BorderStroke(1.dp, if (active) AppColors.primary else AppColors.cardBorder),
    ) {
        Box(modifier = Modifier.padding(horizontal = 6.dp, vertical = 9.dp), contentAlignment = Alignment.Center) {
            // Labels stay on one line and end with an ellipsis, so chips in a row of three keep
            // the same height when a label is too long for its share of the width.
            Text(
                label,
                color = if (active) AppColors.primary else AppColors.subText,
                fontSize = 12.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
