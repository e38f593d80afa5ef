/*
 * Serializable result in which ok defaults to false, and id and error stay null unless supplied.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResponse(
    val ok: Boolean = false,
    val id: Long? = null,
    val error: String? = null,
)
