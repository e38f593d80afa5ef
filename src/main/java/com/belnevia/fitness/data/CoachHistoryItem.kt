package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/** 对话历史条目，包含角色与文本。 */
@Serializable
data class CoachHistoryItem(
    val role: String,
    val text: String,
)
