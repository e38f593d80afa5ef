/*
 * Holds a serializable training recommendation whose defaults describe an A-day full workout.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to these defaults, and both resume fields stay null unless supplied.
 */
@Serializable
data class RecommendationInfo(
    val status: String = "train",
    val dayTag: String = "🔥 今天：A 日强化",
    val title: String = "A 日全套 · 臀腿髋主导",
    val reason: String = "优先跟练每日固定底盘 + A日臀腿髋主导",
    val recommendedKey: String = "fullA",
    val freshKey: String = "fullA",
    val ctaLabel: String = "▶ 开始今日训练 · A日全套",
    val resumeSession: ResumeSessionInfo? = null,
    val canResume: Boolean? = null,
)
