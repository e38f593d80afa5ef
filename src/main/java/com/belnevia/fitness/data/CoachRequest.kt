/*
 * Serializable payload pairing a question with its exercise; the other fields default to false or
 * empty.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class CoachRequest(
    val question: String,
    val exercise: String,
    val deepThinking: Boolean = false,
    val images: List<String> = emptyList(),
    val history: List<CoachHistoryItem> = emptyList()
)
