/*
 * Persists user settings and a cached sessions response in one Preferences DataStore. prefsFlow
 * maps each stored snapshot to a UserPrefs, supplying defaults for absent keys, and savePrefs
 * writes all fields back. The sessions cache is kept as a JSON string: saving encodes and writes
 * it, loading reads the current snapshot once and decodes it, and both swallow failures.
 */
package com.belnevia.fitness.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * 用户偏好：DataStore Preferences 持久化。
 * 数据类 + 提供 Flow 流与保存接口。
 * 另含 sessions 缓存（json 字符串）。
 */
private val Context.dataStore by preferencesDataStore(name = "user_prefs")

class PrefsStore(private val context: Context) {

    // Lets cached JSON with extra fields, or with nulls or unknown enum values for non-null
    // fields, decode using defaults instead of throwing.
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    val prefsFlow: Flow<UserPrefs> = context.dataStore.data.map { p ->
        UserPrefs(
            loose = p[KEY_LOOSE] ?: false,
            sound = p[KEY_SOUND] ?: true,
            voice = p[KEY_VOICE] ?: true,
            aiCoach = p[KEY_AI_COACH] ?: true,
            ttsVoice = p[KEY_TTS_VOICE] ?: "zh-CN-YunxiNeural",
        )
    }

    suspend fun savePrefs(prefs: UserPrefs) {
        // Writing every key in one edit transaction means prefsFlow collectors see one combined
        // update, not partial ones.
        context.dataStore.edit { p ->
            p[KEY_LOOSE] = prefs.loose
            p[KEY_SOUND] = prefs.sound
            p[KEY_VOICE] = prefs.voice
            p[KEY_AI_COACH] = prefs.aiCoach
            p[KEY_TTS_VOICE] = prefs.ttsVoice
        }
    }

    /** 取缓存的 sessions 响应；无 cache 或解析失败返 null。 */
    suspend fun loadCachedSessions(): SessionsResponse? {
        return try {
            // first() reads only the current snapshot instead of subscribing; a missing key
            // returns null before any decoding.
            val s = context.dataStore.data.first()[KEY_SESSIONS_CACHE]
                ?: return null
            json.decodeFromString(SessionsResponse.serializer(), s)
        } catch (_: Exception) { null }
    }

    suspend fun saveCachedSessions(resp: SessionsResponse) {
        // Encoding or write failures are discarded, so the caller gets no signal and the earlier
        // cache stays.
        try {
            val s = json.encodeToString(SessionsResponse.serializer(), resp)
            context.dataStore.edit { it[KEY_SESSIONS_CACHE] = s }
        } catch (_: Exception) {}
    }

    companion object {
        private val KEY_LOOSE = booleanPreferencesKey("loose")
        private val KEY_SOUND = booleanPreferencesKey("sound")
        private val KEY_VOICE = booleanPreferencesKey("voice")
        private val KEY_AI_COACH = booleanPreferencesKey("ai_coach")
        private val KEY_TTS_VOICE = stringPreferencesKey("tts_voice")
        private val KEY_SESSIONS_CACHE = stringPreferencesKey("sessions_cache_json")
    }
}
