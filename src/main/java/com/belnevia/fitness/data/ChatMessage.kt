/*
 * Holds one chat entry; its id defaults to System.nanoTime() at creation.
 */
package com.belnevia.fitness.data

data class ChatMessage(
    val id: Long = System.nanoTime(),
    val role: String,
    val text: String,
    val thumbnails: List<String> = emptyList(),
)
