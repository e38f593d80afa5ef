package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/**
 * 当前日期与时间的中文展示字段。
 */
@Serializable
data class CnTodayInfo(
    val dateCn: String = "",
    val shortLabel: String = "",
    val weekDay: String = "",
    val dayNum: String = "",
    val fullLabel: String = "",
    val hhmm: String = "",
)
