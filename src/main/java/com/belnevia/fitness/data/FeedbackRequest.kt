/*
 * Serializable feedback payload in which only content and rawText must be given, while routine,
 * exercise and stepInfo default to empty strings.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val content: String,
    val rawText: String,
    val routine: String = "",
    val exercise: String = "",
    val stepInfo: String = "",
)
