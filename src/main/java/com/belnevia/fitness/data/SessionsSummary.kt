/*
 * Serializable workout totals for today, the week and all time; missing fields decode as zero or
 * false.
 */
package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionsSummary(
    val todayMinutes: Int = 0,
    val todayCompleted: Boolean = false,
    val weekDays: Int = 0,
    val weekMinutes: Int = 0,
    val totalSessions: Int = 0,
    val totalMinutes: Int = 0,
    val streakDays: Int = 0,
)
