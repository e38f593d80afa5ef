/*
 * Gathers the home screen's three text labels as composable lambdas stored once in an object.
 */
package com.belnevia.fitness.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object HomeScreenLabels {
    /**
     * Has no RowScope receiver, so it fits any composable slot, and adds its own 12dp by 7dp
     * padding around the text.
     */
    val checkUpdateLabel: @Composable () -> Unit = {
        Text(
            text = "⬆ 检查更新 (v3.11)",
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 7.dp
            ),
            color = AppColors.subText,
            fontSize = 13.sp
        )
    }

    /**
     * Amber and bold, unlike the other two labels here, which are not bold.
     */
    val restartFreshLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🔄 放弃刚才进度，重新开一套",
            color = AppColors.amber,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val mirrorCalibLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🪞 对镜校准",
            color = AppColors.primary,
            fontSize = 14.sp
        )
    }
}
