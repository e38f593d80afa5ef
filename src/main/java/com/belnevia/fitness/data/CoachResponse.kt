/*
 * Serializable coach result; absent fields default to not ok, an empty reply and no error.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class CoachResponse(
    val ok: Boolean = false,
    val reply: String = "",
    val error: String? = null
)
