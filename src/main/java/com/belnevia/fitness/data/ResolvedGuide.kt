/*
 * Groups the text sections of one exercise guide.
 */
package com.belnevia.fitness.data

/**
 * Only preNote and targetStep have defaults, so every other field must be given.
 */
data class ResolvedGuide(
    val preNote: String = "",
    val targetStep: WorkoutStep? = null,
    val name: String,
    val target: String,
    val steps: String,
    val breath: String,
    val faults: String,
    val redline: String
)
