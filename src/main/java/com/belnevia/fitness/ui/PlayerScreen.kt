/*
 * Draws a full-screen workout player from a single MainUiState and keeps no state of its own:
 * every tap is passed to a caller lambda, and the screen changes only when the caller supplies new
 * state. The layout has three bands. The top band holds the title, step counter, status pill,
 * close button and progress bar. The middle band shows either the finish card or the timer beside
 * the current step's card, depending on finishedCardOpen. The bottom band holds the control row,
 * which is hidden while the finish card is open.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnevia.fitness.data.WorkoutStep
import com.belnevia.fitness.workout.MainUiState

@Composable
fun PlayerScreen(
    state: MainUiState,
    onTogglePlayPause: () -> Unit,
    onPrevStep: () -> Unit,
    onNextStep: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenCoach: () -> Unit,
    onSelectPain: (String) -> Unit,
    onClosePlayer: () -> Unit,
) {
    // getOrNull yields null when stepIndex is outside the list, including when the list is empty,
    // so nothing throws. The step card then shows blank text, and the type label falls back to the
    // exercise label.
    val curStep: WorkoutStep? = state.steps.getOrNull(state.stepIndex)
    // This is null on the last step, or past it, which switches the hint under the timer to the
    // "finishes after this step" text.
    val nextStep = state.steps.getOrNull(state.stepIndex + 1)
    // The floor of 1 keeps the division below from dividing by zero. It also means an empty list
    // is shown as step "1/1" while stepIndex is 0.
    val totalSteps = state.steps.size.coerceAtLeast(1)
    // Progress is the one-based step divided by the total: stepIndex 3 of 10 steps gives 4/10 =
    // 0.4. The clamp handles out-of-range indexes: index 12 of 10 gives 1.3, clamped to 1.0, and
    // index -3 gives -0.2, clamped to 0.
    val stepProgress = ((state.stepIndex + 1).toFloat() / totalSteps).coerceIn(0f, 1f)
    // SpaceBetween pins the header to the top and the button row to the bottom. The middle band
    // fills the rest through its weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // 顶部
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The counter is one-based and uses totalSteps rather than steps.size, so it
                // matches the progress bar's denominator.
                Text(
                    "${state.routineTitle}  ·  第 ${state.stepIndex + 1}/${totalSteps} 步",
                    color = AppColors.subText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                // A rounded pill that shows kwsStatusText exactly as the caller provides it; this
                // screen does not format it.
                Surface(
                    shape = RoundedCornerShape(99.dp),
                    color = AppColors.card,
                    border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                ) {
                    Text(
                        state.kwsStatusText,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        color = AppColors.green,
                        fontSize = 13.sp,
                    )
                }
                // This close button and the finish card's home button both call onClosePlayer.
                OutlinedButton(
                    onClick = onClosePlayer,
                    shape = RoundedCornerShape(10.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                ) { Text("关闭", color = AppColors.text, fontSize = 14.sp) }
            }
            // Progress is passed as a lambda, which reads stepProgress as computed for this
            // recomposition.
            LinearProgressIndicator(
                progress = { stepProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = AppColors.primary,
                trackColor = AppColors.card,
            )
        }

        // 中部
        if (state.finishedCardOpen) {
            // 打卡卡
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The card takes 75% of the width and is centred in the weighted Box, so it sits
                // in the middle of the free space.
                Surface(
                    modifier = Modifier.fillMaxWidth(0.75f),
                    shape = RoundedCornerShape(24.dp),
                    color = AppColors.card,
                    border = androidx.compose.foundation.BorderStroke(1.5.dp, AppColors.green.copy(alpha = 0.6f)),
                ) {
                    Column(
                        modifier = Modifier.padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text("🎉 本套训练完成 · 已自动云端打卡", color = AppColors.green, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        // activeSec is rendered through formatMinutesLabel; this screen does no
                        // time arithmetic itself.
                        Text("有效发力实练：${formatMinutesLabel(state.activeSec)}", color = AppColors.text, fontSize = 18.sp)
                        Text("今天左膝/双踝关节不适评分（0=完全无痛，记录作下次智能排班依据）：", color = AppColors.subText, fontSize = 14.sp)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The four scores are fixed strings. Highlighting compares them to
                            // state.selectedPain by string equality, so a null selection, or any
                            // other value, highlights none of them. A tap only calls onSelectPain,
                            // and the highlight moves once the caller updates selectedPain.
                            listOf("0", "1", "2", "3").forEach { value ->
                                val selected = state.selectedPain == value
                                Button(
                                    onClick = { onSelectPain(value) },
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (selected) AppColors.primary else AppColors.bg,
                                        contentColor = if (selected) Color(0xFF04131E) else AppColors.text,
                                    ),
                                ) { Text(value) }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // Leaving the finished routine uses the same onClosePlayer callback as the
                        // Close button in the header.
                        Button(
                            onClick = onClosePlayer,
                            modifier = Modifier.height(54.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.green, contentColor = Color(0xFF052E16)),
                        ) { Text("回到首页，明天继续 💪", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        } else {
            // The 0.42 and 0.58 weights split the row's width, minus the 24 dp gap, between the
            // timer column and the step card.
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(0.42f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Only "switch", "move" and "rest" get their own labels. "work", any other
                    // type and a null step all fall through to the exercise label.
                    val typeLabel = when (curStep?.type) {
                        "switch" -> "🔄 换边切换"
                        "move" -> "🚶 换场准备"
                        "rest" -> "😮‍💨 组间休息"
                        else -> "💪 动作执行"
                    }
                    // The primary colour is used only when the type is exactly "work". Every other
                    // case, including null and unrecognised types that still show the exercise
                    // label, is drawn in amber.
                    Text(typeLabel, color = if (curStep?.type == "work") AppColors.primary else AppColors.amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The amber countdown warning applies only to "work" steps: remainSec 3 on a
                    // work step turns amber, while remainSec 3 on a rest step stays in the normal
                    // text colour. The text is formatted by formatClockSec.
                    Text(
                        formatClockSec(state.remainSec),
                        color = if (state.remainSec <= 3 && curStep?.type == "work") AppColors.amber else AppColors.text,
                        fontSize = 112.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-2).sp,
                    )
                    // The next step's title is shown as a preview. Without a next step, the text
                    // says the routine ends when this step does.
                    Text(
                        if (nextStep != null) "下一步：${nextStep.title}" else "本步结束后即完赛",
                        color = AppColors.subText,
                        fontSize = 15.sp,
                    )
                }
                // 卡面
                Surface(
                    modifier = Modifier.weight(0.58f).fillMaxHeight(),
                    shape = RoundedCornerShape(22.dp),
                    color = AppColors.card,
                    border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                ) {
                    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.SpaceBetween) {
                        // 顶部：动作名 + 副标题 + 口诀
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Falls back to an empty string so the card keeps its layout when
                            // there is no current step.
                            Text(curStep?.title ?: "", color = AppColors.text, fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold)
                            // With a null step, the safe call gives null and isNullOrBlank treats
                            // it as blank, so the subtitle line is dropped instead of leaving an
                            // empty gap.
                            if (!curStep?.sub.isNullOrBlank()) {
                                Text(curStep?.sub ?: "", color = AppColors.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // The cue text is always drawn, even when empty, so the card's upper
                            // block keeps its spacing.
                            Text(curStep?.cue ?: "", color = AppColors.text, fontSize = 20.sp, lineHeight = 30.sp)
                        }
                        // 底部：警示
                        val warn = curStep?.warn
                        // Copying warn into a local val lets the compiler smart-cast it to a
                        // non-null String for the Text below. The red warning box appears only
                        // when the text is non-blank.
                        if (!warn.isNullOrBlank()) {
                            // The warning sits at the bottom of the card because the card's column
                            // uses SpaceBetween.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = AppColors.redBg,
                                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.red.copy(alpha = 0.55f)),
                            ) {
                                Text(
                                    warn,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                    color = AppColors.red,
                                    fontSize = 16.sp,
                                )
                            }
                        }
                    }
                }
            }
        }

        // 底部按钮行（打卡卡时隐藏）
        if (!state.finishedCardOpen) {
            // The control row is only composed while the finish card is closed, so none of these
            // callbacks can fire from the finish card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The five buttons have weights 1, 0.8, 1.2, 0.8 and 1, which total 4.8.
                // Play/pause therefore gets 1.2/4.8, a quarter of the width after spacing, and is
                // the widest button.
                OutlinedButton(
                    onClick = onOpenDetail,
                    modifier = Modifier.weight(1f).height(58.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.5.dp, AppColors.primary.copy(alpha = 0.7f)),
                ) { Text("🔍 详细指导", color = AppColors.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
                // Only calls onPrevStep. Bounds checks and timer resets belong to the caller,
                // since this screen does not touch stepIndex.
                OutlinedButton(
                    onClick = onPrevStep,
                    modifier = Modifier.weight(0.8f).height(58.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                ) { Text("⏮ 上一步", color = AppColors.text, fontSize = 16.sp) }
                // 暂停 ⇄ 继续
                Button(
                    onClick = onTogglePlayPause,
                    modifier = Modifier.weight(1.2f).height(58.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (state.running) AppColors.amber else AppColors.green,
                        contentColor = Color(0xFF090D16),
                    ),
                ) {
                    // The label and colour follow state.running: amber "Pause" while running,
                    // green "Continue" when paused. The button only calls onTogglePlayPause, and
                    // the flip appears once the caller changes running.
                    Text(if (state.running) "⏸ 暂停" else "▶ 继续练", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                }
                // Only calls onNextStep. What happens after the last step, such as opening the
                // finish card, is decided by the caller through finishedCardOpen.
                OutlinedButton(
                    onClick = onNextStep,
                    modifier = Modifier.weight(0.8f).height(58.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.cardBorder),
                ) { Text("⏭ 下一步", color = AppColors.text, fontSize = 16.sp) }
                // A translucent primary-coloured fill sets the coach button apart from the
                // outlined step buttons. It only calls onOpenCoach.
                Button(
                    onClick = onOpenCoach,
                    modifier = Modifier.weight(1f).height(58.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary.copy(alpha = 0.22f), contentColor = AppColors.primary),
                ) { Text("🤖 智能教练", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
