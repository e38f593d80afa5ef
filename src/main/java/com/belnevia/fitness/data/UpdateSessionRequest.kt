package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/** 训练会话的更新请求 */
@Serializable
data class UpdateSessionRequest(
    val action: String = "update",
    val id: Long,
    val endedAt: String,
    val durationSec: Int,
    val stepsDone: Int,
    val completed: Boolean,
    val painLevel: String? = null,
    val note: String? = null
)
