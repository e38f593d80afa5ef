package com.belnevia.fitness.ui

import androidx.compose.ui.graphics.Color

/** 深色客厅大屏配色：深底浅字，主色 / 绿 / 琥珀 / 红各表一义。 */
object AppColors {
    val bg = Color(0xFF0B1220)
    val card = Color(0xFF131C2E)
    val cardStrong = Color(0xFF1E2B44)
    val cardBorder = Color(0xFF2B3B57)
    val primary = Color(0xFF38BDF8)
    val text = Color(0xFFE8EEF7)
    val subText = Color(0xFF9AA8BC)
    val green = Color(0xFF22C55E)
    val amber = Color(0xFFF59E0B)
    val red = Color(0xFFF87171)
    val redBg = Color(0xFF2C1418)
}
