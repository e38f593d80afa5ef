/*
 * Keeps the calibration dialog's close-button label as one stored RowScope content lambda.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object CalibDialogLabels {
    /**
     * Without a color, the text uses its host's content color.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "✓ 摆好了，关闭",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
