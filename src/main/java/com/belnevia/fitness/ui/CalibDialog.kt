/*
 * Shows a full-screen calibration overlay, in which a dimmed backdrop holds a bordered card with a
 * header row, a camera preview area and a hint line. The caller supplies the camera-permission
 * flag, a callback that binds the camera to the preview view, and a close callback that the header
 * button invokes. The composable keeps no state of its own.
 */
package com.belnevia.fitness.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

/**
 * 全屏对镜校准（CalibDialog）
 * 显示 CameraX 预览
 */
@Composable
fun CalibDialog(
    hasCamPerm: Boolean,
    onBindPreview: (PreviewView) -> Unit,
    onClose: () -> Unit
) {
    // The translucent dark backdrop covers the whole screen, and its 24dp padding insets the card
    // so the screen behind still shows at the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xDE040914))
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize(),
            shape = RoundedCornerShape(22.dp),
            color = AppColors.bg,
            border = BorderStroke(1.5.dp, AppColors.primary.copy(alpha = 0.6f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // SpaceBetween pins the title to the left edge and the close button to the right
                // edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "🪞 对镜校准：摆好 Pad 支架，确认全身侧/正面入画",
                        color = AppColors.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The button's label comes from CalibDialogLabels.closeLabel, which is passed
                    // directly as the button content.
                    Button(
                        onClick = onClose,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.primary,
                            contentColor = Color(0xFF04131E)
                        ),
                        shape = RoundedCornerShape(12.dp),
                        content = CalibDialogLabels.closeLabel
                    )
                }
                // weight(1f) gives the preview all the height left after the header and the hint.
                // Without camera permission, this area stays an empty black panel.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Black,
                    border = BorderStroke(1.dp, AppColors.cardBorder)
                ) {
                    // 有相机权限时创建预览视图并交给调用方绑定
                    if (hasCamPerm) {
                        // The factory runs only when the view is first created, so onBindPreview
                        // is not called again on recomposition. If permission is lost and later
                        // regained, a new PreviewView is created and bound again.
                        AndroidView(
                            factory = { ctx -> PreviewView(ctx).also { onBindPreview(it) } },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                // This hint is always shown, whether or not camera permission is granted.
                Text(
                    "提示：正式开练后全屏界面不会再有小窗口遮挡，仅会在后台按需抓拍画面交由 AI 私教纠偏。",
                    color = AppColors.subText,
                    fontSize = 14.sp
                )
            }
        }
    }
}
