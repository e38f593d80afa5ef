package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

// Serializable exercise execution guide; every field defaults to an empty string.
@Serializable
data class ExerciseGuideDef(
    val pattern: String = "",
    val flags: String = "",
    val name: String = "",
    val target: String = "",
    val steps: String = "",
    val breath: String = "",
    val faults: String = "",
    val redline: String = "",
)
