/*
 * Supplies the coach sheet's three button labels as RowScope lambdas, created once in an object.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object CoachSheetLabels {
    /**
     * Bold and uncolored, so it follows the hosting button's content color.
     */
    val backToTrainingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ 返回继续练",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Shares AppColors.text and 15sp with checkBackLabel, so the two check buttons look alike.
     */
    val checkCalfLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🦵 查小腿前倾",
            color = AppColors.text,
            fontSize = 15.sp
        )
    }

    val checkBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🦴 查腰背挺直",
            color = AppColors.text,
            fontSize = 15.sp
        )
    }
}
