package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/** 训练步骤 */
@Serializable
data class WorkoutStep(
    val id: String = "",
    val type: String = "work",
    val title: String = "",
    val sub: String = "",
    val sec: Int = 30,
    val cue: String = "",
    val warn: String = "",
)
