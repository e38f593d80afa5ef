/*
 * Checks the remote update manifest and records the result in the view model's UI state. Manual
 * checks also show progress, up-to-date and failure text, while automatic checks only surface a
 * newer version.
 */
package com.belnevia.fitness.workout

import kotlinx.coroutines.flow.update

/* App 内更新检查扩展。manual 时给用户看"检查中/已是最新/失败"反馈态。*/
internal suspend fun WorkoutViewModel.runAppUpdateCheck(manual: Boolean) {
    if (manual) {
        _uiState.update { st ->
            st.copy(updateStatusText = "正在检查线上最新版本...")
        }
    }
    val result = appUpdater.fetchLatestManifest()
    result.onSuccess { manifest ->
        if (manifest.versionCode > 3) {
            _uiState.update { st ->
                st.copy(
                    availableUpdate = manifest,
                    updateStatusText = "发现新版本 v${manifest.versionName}（${manifest.changelog.ifBlank { "双端同步优化" }}）"
                )
            }
        } else if (manual) {
            _uiState.update { st ->
                st.copy(
                    availableUpdate = null,
                    updateStatusText = "当前 v3.11 已是最新版"
                )
            }
        }
    }
    // Automatic checks ignore failures and keep the previous status text.
    result.onFailure { error ->
        if (manual) {
            _uiState.update { st ->
                st.copy(updateStatusText = "检查更新失败：${error.message}")
            }
        }
    }
}
