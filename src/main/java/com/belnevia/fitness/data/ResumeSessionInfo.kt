package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

// Lightweight data class describing a session that can be resumed.
@Serializable
data class ResumeSessionInfo(
    val id: Long = 0,
    val routineKey: String = "",
    val routineTitle: String = "",
    val stepsDone: Int = 0,
    val stepsTotal: Int = 0,
    val durationSec: Int = 0,
    val startedAt: String = ""
)
