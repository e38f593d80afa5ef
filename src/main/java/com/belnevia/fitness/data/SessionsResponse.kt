/*
 * Models a serializable response holding a success flag, an optional error, session rows, today
 * and last-seven-days items, a summary, a resumable session and a recommendation.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field gives false, null, an empty
 * list or a default-built object.
 */
@Serializable
data class SessionsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val sessions: List<SessionRow> = emptyList(),
    val today: CnTodayInfo? = null,
    val last7Days: List<DayLightItem> = emptyList(),
    val summary: SessionsSummary = SessionsSummary(),
    val unfinishedToday: ResumeSessionInfo? = null,
    val recommendation: RecommendationInfo = RecommendationInfo(),
)
