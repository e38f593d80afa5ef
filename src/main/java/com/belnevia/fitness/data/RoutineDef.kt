/*
 * Holds one serializable routine definition with its display texts and ordered workout steps.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any field absent.
 */
@Serializable
data class RoutineDef(
    val key: String = "",
    val title: String = "",
    val shortTitle: String = "",
    val cls: String = "",
    val dayField: String = "base",
    val desc: String = "",
    val steps: List<WorkoutStep> = emptyList()
)
