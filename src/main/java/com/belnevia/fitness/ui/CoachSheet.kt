/*
 * Draws a full-screen dimmed overlay holding a bordered coach panel: a header with title, status
 * line, camera toggle and close/resume button; a middle row with an optional live camera preview
 * beside a scrolling list of chat bubbles; and a bottom row with a voice follow-up button and two
 * preset-question buttons. It keeps no state of its own. Everything shown is read from
 * MainUiState, and every tap goes to a callback. The caller changes the state and the sheet
 * recomposes from it. The camera surface is created here but handed to onBindPreview so the caller
 * can attach the camera.
 */
package com.belnevia.fitness.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.viewinterop.AndroidView
import com.belnevia.fitness.workout.MainUiState

/**
 * onQuickAsk receives a fixed question string from one of the two preset buttons. onBindPreview
 * receives each newly created PreviewView. The overlay Box has no click handler, so onCloseResume,
 * wired to the header button, is the only exit shown here.
 */
@Composable
fun CoachSheet(
    state: MainUiState,
    onTogglePreview: () -> Unit,
    onBindPreview: (PreviewView) -> Unit,
    onAskFollowUpVoice: () -> Unit,
    onQuickAsk: (String) -> Unit,
    onCloseResume: () -> Unit,
) {
    // 半透明遮罩层背景
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xDE040914)) 
            .padding(24.dp), // 留出边距，不顶格全屏
        contentAlignment = Alignment.Center
    ) {
        // 弹窗主体
        Surface(
            modifier = Modifier
                .fillMaxSize(), // 撑满父框的 padding 内
            shape = RoundedCornerShape(22.dp),
            color = AppColors.bg,
            border = BorderStroke(1.5.dp, AppColors.primary.copy(alpha = 0.6f)),
        ) {
            // 内部纵向布局
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(22.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // 头部：标题 + 两个按钮 水平排列
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The fixed title sits above a live status line taken from
                    // state.coachStatusText, so status changes show without other layout changes.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            "🤖 AI 私教视觉纠偏（已自动暂停跟练）",
                            color = AppColors.text,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            state.coachStatusText,
                            color = AppColors.primary,
                            fontSize = 14.sp
                        )
                    }
                    // 按钮组
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = onTogglePreview,
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, AppColors.cardBorder)
                        ) {
                            // coachShowCamera sets this label and also decides whether the preview
                            // surface is composed in the middle row.
                            Text(if (state.coachShowCamera) "收起摄像头" else "展开摄像头")
                        }
                        Button(
                            onClick = onCloseResume,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppColors.green,
                                contentColor = Color(0xFF052E16)
                            )
                        ) {
                            Text("关闭并继续训练")
                        }
                    }
                }

                // 核心内容区，用 weight(1f) 撑满剩余高度
                Row(
                    modifier = Modifier
                        .weight(1f) // 撑满剩余高度
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 左侧：摄像头区域 (如果打开)
                    if (state.coachShowCamera) {
                        // The preview has a fixed width of 320dp. The message list takes the
                        // remaining width through weight(1f), so hiding the camera widens the
                        // list.
                        Surface(
                            modifier = Modifier
                                .width(320.dp)
                                .fillMaxHeight(),
                            shape = RoundedCornerShape(16.dp),
                            color = Color.Black,
                            border = BorderStroke(1.dp, AppColors.cardBorder)
                        ) {
                            // AndroidView runs factory once each time this node enters
                            // composition, not on every recomposition. onBindPreview is therefore
                            // called once per PreviewView. Toggling the camera off drops the view,
                            // and toggling it on creates a new view and calls onBindPreview again.
                            // There is no update block, so later state changes never rebind.
                            AndroidView(factory = { context ->
                                PreviewView(context).apply {
                                    onBindPreview(this)
                                }
                            })
                        }
                    }
                    
                    // 右侧：AI 回复区
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f) // 撑满右侧剩余空间
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        val messages = state.coachMessages
                        // Keying by id keeps each bubble's identity when messages are added or
                        // reordered. Ids must be unique within the list, because Compose rejects
                        // duplicate keys in a lazy list.
                        items(
                            messages,
                            key = { it.id }
                        ) { item ->
                            val bubbleColor = if (item.role == "assistant") AppColors.cardStrong
                            else AppColors.primary.copy(alpha = 0.10f)

                            // The border follows the same role test as the fill, so both style
                            // cases always pair a fill with its matching border.
                            val bubbleBorder = if (item.role == "assistant") AppColors.cardBorder
                            else AppColors.primary.copy(alpha = 0.5f)

                            Surface(
                                color = bubbleColor,
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(1.dp, bubbleBorder)
                            ) {
                                // Fixed padding and line height keep long replies readable. The
                                // bubble wraps its text width inside the list column.
                                Text(
                                    text = item.text,
                                    color = AppColors.text,
                                    fontSize = 15.sp,
                                    lineHeight = 24.sp,
                                    modifier = Modifier.padding(14.dp)
                                )
                            }
                        }
                    }
                }
                
                // 底部按钮区
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Disabled while coachBusy, the same as both preset buttons, so only one
                    // request runs at a time. The weights 1.3, 1 and 1 give this button 1.3/3.3,
                    // about 39%, of the width left after the two 10dp gaps.
                    Button(
                        onClick = onAskFollowUpVoice,
                        enabled = !state.coachBusy,
                        modifier = Modifier.weight(1.3f).height(54.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.primary,
                            contentColor = Color(0xFF04131E)
                        ),
                    ) {
                        // The first matching branch wins. Listening is checked before busy. With
                        // listening on and 3 seconds it shows the countdown label with "3s". With
                        // listening on and 0 seconds it shows the speak prompt. With listening
                        // off, busy on and a blank busy label, it falls through to the default
                        // microphone label.
                        val label = when {
                            state.coachListening && state.coachListeningSeconds > 0 -> "聆听中…${state.coachListeningSeconds}s"
                            state.coachListening -> "语音中…请说话"
                            state.coachBusy && state.coachBusyLabel.isNotBlank() -> state.coachBusyLabel
                            else -> "🎤 语音追问"
                        }
                        // The label is computed inside the button content, so it updates on each
                        // recomposition as the listening seconds change.
                        Text(label, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }

                    // The button sends its full preset question through onQuickAsk, while the
                    // button face shows only a short word. Changing the question text does not
                    // change the label.
                    OutlinedButton(
                        onClick = { onQuickAsk("我刚才小腿有没有往前冲太多？") },
                        enabled = !state.coachBusy,
                        modifier = Modifier.weight(1f).height(54.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, AppColors.cardBorder)
                    ) {
                        Text("小腿？", fontSize = 16.sp)
                    }

                    // This button works the same way as the previous one, with its own preset
                    // question. It is also disabled while coachBusy.
                    OutlinedButton(
                        onClick = { onQuickAsk("我下腰有没有弓背代偿？") },
                        enabled = !state.coachBusy,
                        modifier = Modifier.weight(1f).height(54.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, AppColors.cardBorder)
                    ) {
                        Text("腰？", fontSize = 16.sp)
                    }
                }
            }
        }
    }
}
