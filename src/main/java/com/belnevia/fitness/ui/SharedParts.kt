package com.belnevia.fitness.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnevia.fitness.data.RecommendationInfo
import com.belnevia.fitness.data.RoutineDef

/** 首页推荐卡顶部的日程标签；无云端推荐时显示内置 A 日标签。 */
@Composable
fun RecommendationArt(info: RecommendationInfo?, modifier: Modifier) {
    Text(
        (info ?: RecommendationInfo()).dayTag,
        modifier = modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = AppColors.primary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** 自选列表中的一套训练：标题、简介、步数与总时长（totalSec 已按宽松模式算好）。 */
@Composable
fun RoutineCardContent(routine: RoutineDef, totalSec: Int) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(routine.title, modifier = Modifier.weight(1f), color = AppColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("${routine.steps.size} 步 · ${formatMinutesLabel(totalSec)}", color = AppColors.primary, fontSize = 13.sp)
        }
        if (routine.desc.isNotBlank()) {
            Text(routine.desc, color = AppColors.subText, fontSize = 12.sp)
        }
    }
}

/** 倒计时大字，m:ss。 */
fun formatClockSec(sec: Int): String = "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"

/** 时长文案：不足一分钟只写秒，否则“X 分 Y 秒”。 */
fun formatMinutesLabel(sec: Int): String = if (sec < 60) "$sec 秒" else "${sec / 60} 分 ${sec % 60} 秒"
