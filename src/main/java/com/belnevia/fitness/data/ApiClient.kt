/*
 * Wraps the workout backend's HTTP endpoints as suspend functions that each run a blocking OkHttp
 * call on Dispatchers.IO and wrap every outcome, including thrown exceptions, in a Result. Each
 * call builds its URL from BASE_URL and encodes its payload with one shared Json configuration. It
 * then either decodes the JSON reply, turning ok=false or a non-2xx status into a failure, or
 * returns the raw bytes or text. Session, feedback, speech-synthesis and catalogue calls use the
 * shorter-timeout client, while transcription and coach calls use the longer one.
 */
package com.belnevia.fitness.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient {
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding, and
     * coerceInputValues substitutes defaults for nulls or unknown enum values in fields that have
     * defaults. encodeDefaults makes request bodies include default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }
    private val shortClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Gives transcription and coach requests longer read and write windows (28 s and 25 s, against
     * 15 s for the short client).
     */
    private val aiClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(28, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    suspend fun fetchSessions(): Result<SessionsResponse> = withContext(Dispatchers.IO) {
        runCatching {
            // The millisecond timestamp makes every URL distinct, so an intermediate cache cannot
            // answer with an earlier list.
            val request = Request.Builder().url("$BASE_URL/api/sessions?t=${System.currentTimeMillis()}").get().build()
            shortClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // The status is checked before decoding here, so an error reply that isn't JSON
                // still surfaces as the HTTP code plus at most 120 characters of the body.
                if (!response.isSuccessful) error("HTTP ${response.code}: ${raw.take(120)}")
                json.decodeFromString<SessionsResponse>(raw).also { if (!it.ok) error(it.error ?: "读取云端记录失败") }
            }
        }
    }

    suspend fun createSession(payload: CreateSessionRequest): Result<SessionWriteResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(payload).toRequestBody(JSON_MEDIA)
            val request = Request.Builder().url("$BASE_URL/api/sessions").post(body).build()
            shortClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // The body is decoded before the status check, so a non-JSON error reply fails
                // with the parser's exception. For a JSON reply, its error field takes precedence
                // over the bare HTTP code.
                json.decodeFromString<SessionWriteResponse>(raw).also {
                    if (!response.isSuccessful || !it.ok) error(it.error ?: "HTTP ${response.code}")
                }
            }
        }
    }

    suspend fun updateSession(payload: UpdateSessionRequest): Result<SessionWriteResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(payload).toRequestBody(JSON_MEDIA)
            val request = Request.Builder().url("$BASE_URL/api/sessions").post(body).build()
            shortClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                json.decodeFromString<SessionWriteResponse>(raw).also {
                    if (!response.isSuccessful || !it.ok) error(it.error ?: "HTTP ${response.code}")
                }
            }
        }
    }

    suspend fun transcribe(audioBase64: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(TranscribeRequest(audioBase64)).toRequestBody(JSON_MEDIA)
            val request = Request.Builder().url("$BASE_URL/api/transcribe").post(body).build()
            aiClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // The transcript is trimmed of surrounding whitespace before it is returned, and a
                // blank transcript still counts as success.
                json.decodeFromString<TranscribeResponse>(raw).also {
                    if (!response.isSuccessful || !it.ok) error(it.error ?: "语音转写失败 HTTP ${response.code}")
                }.text.trim()
            }
        }
    }

    suspend fun askCoach(payload: CoachRequest): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(payload).toRequestBody(JSON_MEDIA)
            val request = Request.Builder().url("$BASE_URL/api/coach").post(body).build()
            aiClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                json.decodeFromString<CoachResponse>(raw).also {
                    if (!response.isSuccessful || !it.ok) error(it.error ?: "AI 教练分析失败 HTTP ${response.code}")
                }.reply.trim()
            }
        }
    }

    suspend fun submitFeedback(payload: FeedbackRequest): Result<FeedbackResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(payload).toRequestBody(JSON_MEDIA)
            val request = Request.Builder().url("$BASE_URL/api/feedback").post(body).build()
            shortClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                json.decodeFromString<FeedbackResponse>(raw).also {
                    if (!response.isSuccessful || !it.ok) error(it.error ?: "写入反馈失败 HTTP ${response.code}")
                }
            }
        }
    }

    suspend fun synthesizeTtsMp3(text: String, voice: String, rate: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(TtsRequest(text, voice, rate)).toRequestBody(JSON_MEDIA)
            val request = Request.Builder().url("$BASE_URL/api/tts").post(body).build()
            shortClient.newCall(request).execute().use { response ->
                val bytes = response.body?.bytes() ?: ByteArray(0)
                if (!response.isSuccessful || bytes.isEmpty()) error("TTS 合成失败 HTTP ${response.code}")
                bytes
            }
        }
    }

    suspend fun fetchLatestCatalogJson(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The no-cache header and the timestamp query both steer the request past stored
            // copies. A blank body counts as a failure; otherwise the JSON text is returned
            // unparsed.
            val request = Request.Builder()
                .url("$BASE_URL/downloads/fitness_data.json?t=${System.currentTimeMillis()}")
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            shortClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful || raw.isBlank()) error("拉取动作库失败 HTTP ${response.code}")
                raw
            }
        }
    }

    companion object {
        /** The API's address: the system property fitness.api.base when set, read on every call. */
        val BASE_URL: String get() = System.getProperty("fitness.api.base") ?: "https://workout-api.example"
        /**
         * This content type is attached to every JSON request body.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
