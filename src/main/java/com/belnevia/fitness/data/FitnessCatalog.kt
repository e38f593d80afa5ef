/*
 * Serializable catalog of routines and exercise guides; every field has a default, so decoding
 * tolerates missing keys.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class FitnessCatalog(
    val version: Int = 1,
    val source: String = "",
    val contentHash: String = "",
    val routines: List<RoutineDef> = emptyList(),
    val guides: List<ExerciseGuideDef> = emptyList(),
)
