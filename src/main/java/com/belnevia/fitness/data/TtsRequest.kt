/*
 * Serializable text-to-speech request; text and voice are required when decoding, while rate
 * defaults to "+0%".
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class TtsRequest(
    val text: String,
    val voice: String,
    val rate: String = "+0%",
)
