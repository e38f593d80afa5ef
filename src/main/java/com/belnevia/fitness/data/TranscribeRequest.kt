/*
 * Serializable payload carrying audio as a Base64 string; the field has no default, so it is
 * required.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeRequest(val audioBase64: String)
