/*
 * Serializable transcription result; every field has a default, so decoding tolerates absent ok,
 * text or error keys.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeResponse(
    val ok: Boolean = false,
    val text: String = "",
    val error: String? = null,
)
