/*
 * Carries one routine session's times, step counts, completion, pain level and note as a
 * serializable payload.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/**
 * Only routineKey, routineTitle and startedAt lack defaults; kotlinx Json omits default-valued
 * fields unless encodeDefaults is enabled.
 */
@Serializable
data class CreateSessionRequest(
    val routineKey: String,
    val routineTitle: String,
    val startedAt: String,
    val endedAt: String = "",
    val durationSec: Int = 0,
    val stepsDone: Int = 0,
    val stepsTotal: Int = 0,
    val completed: Boolean = false,
    val painLevel: String = "",
    val note: String = ""
)
