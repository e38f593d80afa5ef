// REPLACEMENT for the workout cloud API that ApiClient and AppUpdater call at ApiClient.BASE_URL (the
// fitness.api.base setting). A small working server on the JDK's own HTTP server, started in-process
// by the start run and the tests on a free loopback port. It keeps what it is sent in memory and
// answers with the app's own data classes. /api/coach, /api/transcribe and /api/tts stand in for a
// language model, a speech recognizer and a speech renderer, which can't be had here: they answer
// from their input alone.
package com.belnevia.fitness.stubs

import com.belnevia.fitness.data.AppVersionInfo
import com.belnevia.fitness.data.CoachRequest
import com.belnevia.fitness.data.CoachResponse
import com.belnevia.fitness.data.CreateSessionRequest
import com.belnevia.fitness.data.DayLightItem
import com.belnevia.fitness.data.FeedbackRequest
import com.belnevia.fitness.data.FeedbackResponse
import com.belnevia.fitness.data.FitnessCatalog
import com.belnevia.fitness.data.RecommendationInfo
import com.belnevia.fitness.data.ResumeSessionInfo
import com.belnevia.fitness.data.RoutineDef
import com.belnevia.fitness.data.SessionRow
import com.belnevia.fitness.data.SessionWriteResponse
import com.belnevia.fitness.data.SessionsResponse
import com.belnevia.fitness.data.SessionsSummary
import com.belnevia.fitness.data.TranscribeRequest
import com.belnevia.fitness.data.TranscribeResponse
import com.belnevia.fitness.data.TtsRequest
import com.belnevia.fitness.data.UpdateSessionRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WorkoutApiServer(
    /** Served at /downloads/fitness_data.json: the app's seed asset unless workout.catalog names another file. */
    var catalogFile: File = File(System.getProperty("workout.catalog") ?: "src/main/assets/fitness_data.json"),
    /** The APK that /api/version describes and /api/apk serves (workout.apk); none by default. */
    var apkFile: File? = System.getProperty("workout.apk")?.let(::File),
    var apkVersionCode: Int = System.getProperty("workout.apk.versionCode")?.toInt() ?: 3,
    var apkVersionName: String = System.getProperty("workout.apk.versionName") ?: "3.11",
    var apkChangelog: String = System.getProperty("workout.apk.changelog") ?: "",
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val zone = ZoneId.of("Asia/Shanghai")
    private val nextId = AtomicLong(1)
    private var http: HttpServer? = null

    val sessions = CopyOnWriteArrayList<SessionRow>()
    val feedback = CopyOnWriteArrayList<FeedbackRequest>()
    val coachRequests = CopyOnWriteArrayList<CoachRequest>()
    val spokenTexts = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${http!!.address.port}"

    fun start(): WorkoutApiServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        val post = ex.requestMethod == "POST"
        try {
            when {
                path == "/api/sessions" && !post -> sendJson(ex, json.encodeToString(SessionsResponse.serializer(), sessionsResponse()))
                path == "/api/sessions" -> sendJson(ex, json.encodeToString(SessionWriteResponse.serializer(), writeSession(body)))
                path == "/api/feedback" -> {
                    val req = json.decodeFromString(FeedbackRequest.serializer(), body)
                    require(req.content.isNotBlank()) { "反馈内容为空" }
                    feedback += req
                    sendJson(ex, json.encodeToString(FeedbackResponse.serializer(), FeedbackResponse(ok = true, id = feedback.size.toLong())))
                }
                path == "/downloads/fitness_data.json" -> send(ex, 200, catalogFile.readBytes(), "application/json; charset=utf-8")
                path == "/api/version" -> {
                    val apk = apkFile ?: throw NoSuchElementException("未配置安装包")
                    val bytes = apk.readBytes()
                    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                    val info = AppVersionInfo(apkVersionCode, apkVersionName, apk.name, bytes.size.toLong(), sha, apkChangelog)
                    sendJson(ex, json.encodeToString(AppVersionInfo.serializer(), info))
                }
                path == "/api/apk" -> send(ex, 200, (apkFile ?: throw NoSuchElementException("未配置安装包")).readBytes(), "application/vnd.android.package-archive")
                path == "/api/coach" -> {
                    val req = json.decodeFromString(CoachRequest.serializer(), body)
                    require(req.question.isNotBlank()) { "问题为空" }
                    coachRequests += req
                    val reply = "【${req.exercise}】收到提问“${req.question}”：参考了 ${req.images.size} 张画面、${req.history.size} 条对话历史。"
                    sendJson(ex, json.encodeToString(CoachResponse.serializer(), CoachResponse(ok = true, reply = reply)))
                }
                path == "/api/transcribe" -> {
                    val req = json.decodeFromString(TranscribeRequest.serializer(), body)
                    require(req.audioBase64.isNotBlank()) { "音频为空" }
                    val text = describeSpeech(Base64.getDecoder().decode(req.audioBase64))
                    sendJson(ex, json.encodeToString(TranscribeResponse.serializer(), TranscribeResponse(ok = true, text = text)))
                }
                path == "/api/tts" -> {
                    val req = json.decodeFromString(TtsRequest.serializer(), body)
                    require(req.text.isNotBlank()) { "播报文本为空" }
                    spokenTexts += req.text
                    send(ex, 200, renderTone(req.text.length), "audio/wav")
                }
                else -> throw NoSuchElementException("未知接口 $path")
            }
        } catch (e: IllegalArgumentException) {
            sendError(ex, 400, e.message ?: "请求无效")
        } catch (e: NoSuchElementException) {
            sendError(ex, 404, e.message ?: "不存在")
        }
    }

    private fun writeSession(body: String): SessionWriteResponse {
        val isUpdate = json.parseToJsonElement(body).jsonObject["action"]?.jsonPrimitive?.content == "update"
        if (!isUpdate) {
            val req = json.decodeFromString(CreateSessionRequest.serializer(), body)
            val started = runCatching { Instant.parse(req.startedAt) }.getOrElse { throw IllegalArgumentException("startedAt 不是 ISO 时间") }
            val row = SessionRow(
                id = nextId.getAndIncrement(), dateCn = dateCn(started.atZone(zone).toLocalDate()),
                routineKey = req.routineKey, routineTitle = req.routineTitle, startedAt = req.startedAt, endedAt = req.endedAt,
                durationSec = req.durationSec, stepsDone = req.stepsDone, stepsTotal = req.stepsTotal,
                completed = if (req.completed) 1 else 0, painLevel = req.painLevel, note = req.note,
            )
            sessions += row
            return SessionWriteResponse(ok = true, id = row.id)
        }
        val req = json.decodeFromString(UpdateSessionRequest.serializer(), body)
        val index = sessions.indexOfFirst { it.id == req.id }
        if (index < 0) throw NoSuchElementException("会话 ${req.id} 不存在")
        val old = sessions[index]
        sessions[index] = old.copy(
            endedAt = req.endedAt, durationSec = req.durationSec, stepsDone = req.stepsDone,
            completed = if (req.completed) 1 else 0,
            painLevel = req.painLevel ?: old.painLevel, note = req.note ?: old.note,
        )
        return SessionWriteResponse(ok = true, id = req.id)
    }

    private fun sessionsResponse(): SessionsResponse {
        val today = LocalDate.now(zone)
        fun SessionRow.day(): LocalDate = Instant.parse(startedAt).atZone(zone).toLocalDate()
        val rows = sessions.sortedWith(compareByDescending<SessionRow> { Instant.parse(it.startedAt) }.thenByDescending { it.id })
        val doneDays = rows.filter { it.completed == 1 }.map { it.day() }.toSet()
        val lights = (6L downTo 0L).map { back ->
            val d = today.minusDays(back)
            val dayRows = rows.filter { it.day() == d }
            DayLightItem(
                date = d.toString(),
                shortLabel = if (back == 0L) "今天" else WEEK[d.dayOfWeek.value - 1],
                dayNum = d.dayOfMonth.toString(),
                isToday = back == 0L,
                status = when {
                    d in doneDays -> "done"
                    dayRows.isNotEmpty() -> "partial"
                    else -> "none"
                },
                minutes = dayRows.sumOf { it.durationSec } / 60,
                routineKey = dayRows.firstOrNull()?.routineKey.orEmpty(),
            )
        }
        var streak = 0
        var d = if (today in doneDays) today else today.minusDays(1)
        while (d in doneDays) {
            streak++
            d = d.minusDays(1)
        }
        val unfinished = rows.firstOrNull { it.day() == today && it.completed == 0 && it.note != "__discarded__" }?.let {
            ResumeSessionInfo(it.id, it.routineKey, it.routineTitle, it.stepsDone, it.stepsTotal, it.durationSec, it.startedAt)
        }
        // The next routine in catalog order after the last completed one; a resumable session shows its own routine.
        val routines = json.decodeFromString(FitnessCatalog.serializer(), catalogFile.readText()).routines
        val lastDone = rows.firstOrNull { it.completed == 1 }?.routineKey
        val next = routines.getOrNull((routines.indexOfFirst { it.key == lastDone } + 1) % routines.size.coerceAtLeast(1)) ?: RoutineDef()
        val shown = unfinished?.let { u -> routines.find { it.key == u.routineKey } } ?: next
        return SessionsResponse(
            ok = true,
            sessions = rows,
            last7Days = lights,
            summary = SessionsSummary(
                todayMinutes = lights.last().minutes,
                todayCompleted = today in doneDays,
                weekDays = lights.count { it.status == "done" },
                streakDays = streak,
            ),
            unfinishedToday = unfinished,
            recommendation = RecommendationInfo(
                dayTag = "🔥 今天：${shown.shortTitle.ifBlank { shown.title }}",
                title = shown.title,
                reason = shown.desc,
                recommendedKey = shown.key,
                freshKey = next.key,
                resumeSession = unfinished,
                canResume = if (unfinished != null) true else null,
            ),
        )
    }

    /** Speech recognizer stand-in: an empty text for silence, else how much speech it heard. */
    private fun describeSpeech(wav: ByteArray): String {
        val audio = runCatching { AudioSystem.getAudioInputStream(ByteArrayInputStream(wav)) }
            .getOrElse { throw IllegalArgumentException("不是可解码的 WAV 音频") }
        val pcm = ByteBuffer.wrap(audio.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val window = (audio.format.sampleRate / 10).toInt()
        var loudWindows = 0
        var start = 0
        while (start < pcm.limit()) {
            val end = minOf(start + window, pcm.limit())
            var sum = 0.0
            for (i in start until end) sum += (pcm[i] / 32768.0).let { it * it }
            if (sqrt(sum / (end - start)) > 0.016) loudWindows++
            start = end
        }
        return if (loudWindows == 0) "" else "听到约 ${"%.1f".format(loudWindows / 10.0)} 秒语音"
    }

    /** Speech renderer stand-in: a quiet 16 kHz tone, longer for longer text. */
    private fun renderTone(chars: Int): ByteArray {
        val rate = 16_000f
        val n = (rate * (0.3 + 0.12 * chars)).toInt()
        val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(n) { pcm.putShort((sin(2 * PI * 220 * it / rate) * 3000).toInt().toShort()) }
        val out = ByteArrayOutputStream()
        val stream = AudioInputStream(ByteArrayInputStream(pcm.array()), AudioFormat(rate, 16, 1, true, false), n.toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, out)
        return out.toByteArray()
    }

    private fun dateCn(d: LocalDate) = "${d.monthValue}月${d.dayOfMonth}日 ${WEEK[d.dayOfWeek.value - 1]}"

    private fun sendError(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, json.encodeToString(SessionWriteResponse.serializer(), SessionWriteResponse(ok = false, error = message)).toByteArray(), "application/json; charset=utf-8")

    private fun sendJson(ex: HttpExchange, body: String) = send(ex, 200, body.toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private companion object {
        val WEEK = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}
