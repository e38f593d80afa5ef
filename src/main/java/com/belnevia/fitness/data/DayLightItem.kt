/*
 * Immutable serializable record for one day's entry, with a default for every field.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, keys missing from decoded input take these defaults.
 */
@Serializable
data class DayLightItem(
    val date: String = "",
    val shortLabel: String = "",
    val dayNum: String = "",
    val isToday: Boolean = false,
    val status: String = "none",
    val minutes: Int = 0,
    val routineKey: String = ""
)
