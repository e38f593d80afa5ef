/*
 * Replaces only the prefs field of the view model's UI state with the given UserPrefs, leaving
 * other fields unchanged.
 */
package com.belnevia.fitness.workout

import com.belnevia.fitness.data.UserPrefs

import kotlinx.coroutines.flow.update

/**
 * 把最新的用户偏好写入 UI state。
 */

internal suspend fun WorkoutViewModel.applyUserPrefs(prefs: UserPrefs) {
    _uiState.update { st ->
        st.copy(prefs = prefs)
    }
}
