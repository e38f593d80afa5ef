/*
 * Collects the player screen's six button labels as composable lambdas stored once in an object,
 * so each call site reuses the same instance. All take a RowScope receiver, matching button-style
 * content slots.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object PlayerScreenLabels {
    /**
     * The muted subText color at 14sp makes the end action the smallest label here.
     */
    val endLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "✕ 结束",
            color = AppColors.subText,
            fontSize = 14.sp
        )
    }

    /**
     * Color is unset here and in askCoachLabel, so both take the content color their container
     * provides.
     */
    val backHomeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🏠 返回首页看今日亮灯",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the primary color and bold, while the previous and next step labels share plain
     * AppColors.text at 16sp.
     */
    val detailLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "📖 动作详解",
            color = AppColors.primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val prevStepLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⏮ 上一步",
            color = AppColors.text,
            fontSize = 16.sp
        )
    }

    /**
     * Places the arrow after the text, mirroring prevStepLabel.
     */
    val nextStepLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "下一步 ⏭",
            color = AppColors.text,
            fontSize = 16.sp
        )
    }

    val askCoachLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🤖 问教练",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
