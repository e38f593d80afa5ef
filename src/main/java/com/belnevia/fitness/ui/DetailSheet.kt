/*
 * Renders a full-screen overlay with a resolved exercise guide: a dimmed backdrop, a centred
 * bordered card, a header row, a scrollable middle and a bottom resume button. Data flows one way,
 * from the ResolvedGuide fields into text. The only state kept here is the scroll position. Both
 * user actions leave through callbacks, so showing or removing the overlay is up to the caller.
 * DetailCardBlock draws each section card and switches to a red palette when warn is set.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import com.belnevia.fitness.data.ResolvedGuide

/**
 * 动作详细指引浮窗。
 * 底部按钮是这张卡唯一的关闭动作，关闭后继续训练。
 */
@Composable
fun DetailSheet(
    guide: ResolvedGuide,
    onSpeakGuide: () -> Unit,
    onCloseResume: () -> Unit,
) {
    // The backdrop fills the whole screen with a mostly opaque dark tint. The padding keeps the
    // card at least 28dp from every edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC040914))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 88% of the width and 92% of the height left after the backdrop padding.
        // Its height is therefore fixed rather than fitted to the content.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(22.dp),
            color = AppColors.bg,
            border = BorderStroke(1.5.dp, AppColors.primary.copy(alpha = 0.55f)),
        ) {
            // SpaceBetween pins the header to the top and the button to the bottom. The weighted
            // middle column takes up all the height between them.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // In the header row the title sits at the start and the speak button at the end.
                // Both are centred vertically.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📖 ${guide.name}", color = AppColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // This button only calls onSpeakGuide and leaves the sheet open. Unlike the
                    // bottom button, it does not close anything.
                    OutlinedButton(
                        onClick = onSpeakGuide,
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, AppColors.primary),
                    ) {
                        Text(
                            text = "🔊 播报指引",
                            color = AppColors.primary,
                            fontSize = 15.sp,
                        )
                    }
                }

                // weight(1f) gives this column the height left after the header and the button.
                // Because verticalScroll comes after it, long guide text scrolls inside that space
                // and never pushes the button off the card.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 14.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The banner is skipped when preNote is empty or holds only whitespace. A
                    // blank note therefore leaves no empty box behind.
                    if (guide.preNote.isNotBlank()) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = AppColors.primary.copy(alpha = 0.14f),
                            border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.45f)),
                        ) {
                            Text(
                                text = "💡 ${guide.preNote}",
                                modifier = Modifier.padding(14.dp),
                                color = AppColors.primary,
                                fontSize = 15.sp,
                            )
                        }
                    }

                    // All five section cards are always drawn, even when a body string is empty,
                    // so each shows at least its title.
                    DetailCardBlock(title = "🎯 练哪里 & 目标体感", body = guide.target, warn = false)
                    DetailCardBlock(title = "📐 动作摆位与标准做法", body = guide.steps, warn = false)
                    DetailCardBlock(title = "💨 呼吸与节奏", body = guide.breath, warn = false)
                    DetailCardBlock(title = "❌ 常见代偿与自查", body = guide.faults, warn = false)
                    // This is the only card with warn set to true, which gives it the red
                    // background, border and title colour.
                    DetailCardBlock(title = "🚨 阿远专属红线与降阶", body = guide.redline, warn = true)
                }

                // The button spans the full width at a fixed 56dp height and uses the green
                // palette with dark text.
                Button(
                    onClick = onCloseResume,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.green,
                        contentColor = Color(0xFF052E16),
                    ),
                ) {
                    Text("✅ 看完了，继续练", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws one titled text card; warn picks between the red warning palette and the normal card
 * palette.
 */
@Composable
private fun DetailCardBlock(title: String, body: String, warn: Boolean) {
    // With warn = true the card uses redBg with a 60%-alpha red border; otherwise it uses card
    // with cardBorder.
    val bg = if (warn) AppColors.redBg else AppColors.card
    val border = if (warn) AppColors.red.copy(alpha = 0.6f) else AppColors.cardBorder
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = bg,
        border = BorderStroke(1.dp, border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                color = if (warn) AppColors.red else AppColors.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The body keeps the same 16sp size as the title but uses a 24sp line height, one and
            // a half times the size, so multi-line text is easier to read.
            Text(body, color = AppColors.text, fontSize = 16.sp, lineHeight = 24.sp)
        }
    }
}
