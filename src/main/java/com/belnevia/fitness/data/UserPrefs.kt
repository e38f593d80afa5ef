package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/** 用户偏好 */
@Serializable
data class UserPrefs(
    val loose: Boolean = false,
    val sound: Boolean = true,
    val voice: Boolean = true,
    val aiCoach: Boolean = true,     // 默认开
    val ttsVoice: String = "zh-CN-YunxiNeural", // TTS 音色名
)
