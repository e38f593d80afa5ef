/*
 * Defines one workout session record as a kotlinx.serialization data class that maps snake_case
 * JSON keys to Kotlin properties. Every property has a default, so input missing any key still
 * decodes.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionRow(
    val id: Long = 0,
    @SerialName("date_cn") val dateCn: String = "",
    @SerialName("routine_key") val routineKey: String = "",
    @SerialName("routine_title") val routineTitle: String = "",
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("ended_at") val endedAt: String = "",
    @SerialName("duration_sec") val durationSec: Int = 0,
    @SerialName("steps_done") val stepsDone: Int = 0,
    @SerialName("steps_total") val stepsTotal: Int = 0,
    val completed: Int = 0,
    @SerialName("pain_level") val painLevel: String? = null,
    val note: String? = null,
)
