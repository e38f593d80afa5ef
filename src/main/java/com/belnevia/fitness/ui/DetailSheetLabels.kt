/*
 * Provides the detail sheet's two button labels as RowScope content lambdas held in an object.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object DetailSheetLabels {
    val listenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🔊 试听要领",
            color = AppColors.primary,
            fontSize = 15.sp
        )
    }

    /**
     * At 19sp ExtraBold and uncolored, it is the sheet's strongest label and uses its button's
     * content color.
     */
    val backToTrainingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ 看明白了，返回继续练",
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
