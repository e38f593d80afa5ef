/*
 * Captures 16 kHz mono microphone audio on a worker thread and, while idle, feeds it to an offline
 * keyword spotter. A recognized keyword switches the engine into a recording mode, and the samples
 * captured there are flushed as a base64 WAV to a callback. Callers run start() first. They can
 * then switch to manual recording with startManualQuestion(), end a capture early with
 * cancelActiveCapture(), or report playback state with setPlaybackMuted(). The volatile mode and
 * forceStopCapture fields and the atomic flags are written from caller threads and read by the
 * loop, which also writes mode back to IDLE_KWS after each flush.
 */
package com.belnevia.fitness.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.SystemClock
import android.util.Base64
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

class KwsVoiceEngine(
    private val context: Context,
    private val onCoachTriggered: () -> Unit,
    private val onFeedbackTriggered: () -> Unit,
    private val onCoachAudioReady: (wavBase64: String, durationMs: Int, hasSpeech: Boolean) -> Unit,
    private val onFeedbackAudioReady: (wavBase64: String, durationMs: Int) -> Unit,
    private val onManualAudioReady: (wavBase64: String, durationMs: Int) -> Unit,
    private val onStatusChanged: (String) -> Unit
) {
    /**
     * IDLE_KWS feeds the spotter, while the three RECORD modes collect samples and differ in
     * silence limit, maximum length and which callback receives the result.
     */
    private enum class Mode {
        IDLE_KWS,
        RECORD_COACH,
        RECORD_FEEDBACK,
        RECORD_MANUAL
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val READ_SAMPLES = 1600 // 100ms @16k mono
        /**
         * Used only to size the capture list: 16000 × 12 = 192000 samples, or 12 s at 16 kHz,
         * which matches the coach and manual cap; a 22 s feedback capture grows the list past it.
         */
        private const val RING_BUFFER_SAMPLES = 16_000
    }

    private var audioRecord: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var spotter: KeywordSpotter? = null
    private var stream: OnlineStream? = null
    private var workerThread: Thread? = null
    private val running = AtomicBoolean(false)
    private val playbackMuted = AtomicBoolean(false)
    /**
     * Set only on a muted-to-unmuted change and consumed by the loop, which then resets the
     * keyword stream.
     */
    private val needResetAfterMute = AtomicBoolean(false)
    /**
     * The loop re-reads this once per chunk, so a change made from another thread takes effect
     * within about 100 ms.
     */
    @Volatile private var mode: Mode = Mode.IDLE_KWS
    @Volatile private var forceStopCapture = false

    /**
     * Read and written only on the worker thread; it holds the debounce time for keyword triggers.
     */
    private var lastTriggerElapsedMs = 0L

    /**
     * Only a true-to-false change requests a reset, so repeated unmute calls do not queue extra
     * resets.
     */
    fun setPlaybackMuted(muted: Boolean) {
        val previous = playbackMuted.getAndSet(muted)
        if (previous && !muted) {
            // 静音解除后，标记需要重置关键词流。
            needResetAfterMute.set(true)
        }
    }

    /**
     * When the loop next sees the new mode it clears the buffer, so an unfinished coach or
     * feedback capture is dropped without any callback.
     */
    fun startManualQuestion() {
        mode = Mode.RECORD_MANUAL
        forceStopCapture = false
        onStatusChanged("🎙️ 请直接提问（说完自动停）")
    }

    /**
     * This does not discard audio: on its next chunk the loop flushes what it has through the
     * normal callbacks and hasSpeech checks.
     */
    fun cancelActiveCapture() {
        if (mode != Mode.IDLE_KWS) {
            forceStopCapture = true
        }
    }

    /**
     * Fails only when the recorder cannot be built. A spotter that fails to load still returns
     * true, and the engine then runs in manual-question mode only.
     */
    fun start(): Boolean {
        if (running.get()) return true

        val kwsReady = initSpotterIfNeeded()
        // The floor of SAMPLE_RATE × 2 = 32000 bytes is one second of 16-bit mono, and the
        // recorder is given twice that.
        val minBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(SAMPLE_RATE * 2)

        // A constructor exception turns into a false return instead of reaching the caller.
        val localRecord = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBytes * 2
            )
        }.getOrNull() ?: return false

        if (localRecord.state != AudioRecord.STATE_INITIALIZED) {
            localRecord.release()
            return false
        }

        // Echo cancellation is best-effort, and any failure to create or enable it is ignored.
        if (AcousticEchoCanceler.isAvailable()) {
            runCatching {
                aec = AcousticEchoCanceler.create(localRecord.audioSessionId)?.apply { enabled = true }
            }
        }

        audioRecord = localRecord
        // The flag must be true before the thread starts, or the loop's while condition would exit
        // at once.
        running.set(true)
        mode = Mode.IDLE_KWS
        localRecord.startRecording()

        val thread = Thread(
            { loopAudio(localRecord, kwsReady) },
            "belnevia-kws-loop"
        )
        thread.priority = Thread.NORM_PRIORITY + 1
        thread.start()
        workerThread = thread

        onStatusChanged(
            if (kwsReady) "🟢 离线待命 · 喊“教练看一下” / “使用反馈”"
            else "🟡 麦克风就绪（手动提问模式）"
        )
        return true
    }

    /**
     * Returns true at once when a spotter and stream survive from an earlier start() that was not
     * followed by release(). Any exception while building them yields false and leaves both fields
     * null.
     */
    private fun initSpotterIfNeeded(): Boolean {
        if (spotter != null && stream != null) return true
        return runCatching {
            val cfg = KeywordSpotterConfig(
                featConfig = FeatureConfig(SAMPLE_RATE, 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = "kws/encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                        decoder = "kws/decoder-epoch-12-avg-2-chunk-16-left-64.onnx",
                        joiner = "kws/joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
                    ),
                    tokens = "kws/tokens.txt",
                    numThreads = 2,
                    debug = false
                ),
                keywordsFile = "kws/keywords.txt",
                keywordsScore = 1.5f,
                keywordsThreshold = 0.25f
            )
            val s = KeywordSpotter(context.assets, cfg)
            val st = s.createStream()
            // The fields are assigned only after both objects are built, so a failure never leaves
            // one set without the other.
            spotter = s
            stream = st
            true
        }.getOrDefault(false)
    }

    private fun loopAudio(rec: AudioRecord, kwsReady: Boolean) {
        val readBuffer = ShortArray(READ_SAMPLES)
        val rawFloat = FloatArray(READ_SAMPLES)
        // Capacity is 192000 samples, so coach and manual captures (capped at 12 s) usually avoid
        // regrowth.
        val captureBuffer = ArrayList<Short>(RING_BUFFER_SAMPLES * 12)
        // Durations below are counted in milliseconds.
        var speechMs = 0
        var totalMs = 0
        var silenceMs = 0
        var currentMode = Mode.IDLE_KWS

        fun resetCapture() {
            captureBuffer.clear()
            speechMs = 0
            totalMs = 0
            silenceMs = 0
            forceStopCapture = false
        }

        while (running.get()) {
            // Non-positive results from read are skipped, and the loop ends only when running is
            // cleared.
            val n = rec.read(readBuffer, 0, readBuffer.size)
            if (n <= 0) continue

            // A full 1600-sample read gives 100 ms. Integer division means a 10-sample read adds 0
            // ms.
            val chunkMs = (n * 1000) / SAMPLE_RATE
            val activeMode = mode
            // A mode changed from outside this thread starts the capture afresh.
            if (activeMode != currentMode) {
                resetCapture()
                currentMode = activeMode
            }

            // The flag is cleared on the first unmuted chunk, so the keyword stream is reset once
            // per unmute.
            if (!playbackMuted.get() && needResetAfterMute.compareAndSet(true, false)) {
                val sp = spotter
                val st = stream
                if (sp != null && st != null) {
                    runCatching { sp.reset(st) }
                }
            }

            if (activeMode == Mode.IDLE_KWS) {
                // Without a spotter, idle chunks are read and thrown away.
                if (!kwsReady) continue
                val localSpotter = spotter ?: continue
                val localStream = stream ?: continue

                for (i in 0 until n) {
                    rawFloat[i] = readBuffer[i] / 32768.0f
                }
                // A partial read is trimmed so the spotter receives exactly n samples and no stale
                // tail.
                val input = if (n == READ_SAMPLES) rawFloat else rawFloat.copyOf(n)
                localStream.acceptWaveform(input, SAMPLE_RATE)

                while (localSpotter.isReady(localStream)) {
                    localSpotter.decode(localStream)
                    val keyword = localSpotter.getResult(localStream).keyword.trim()
                    if (keyword.isNotEmpty()) {
                        localSpotter.reset(localStream)
                        val now = SystemClock.elapsedRealtime()
                        // Keywords less than 1200 ms apart are ignored after the reset. For
                        // example, a hit at 5000 ms followed by one at 5800 ms triggers only once.
                        if (now - lastTriggerElapsedMs < 1200) continue
                        lastTriggerElapsedMs = now

                        // Any keyword containing this text selects feedback, and every other
                        // keyword selects coach.
                        if (keyword.contains("反馈")) {
                            mode = Mode.RECORD_FEEDBACK
                            resetCapture()
                            // Setting currentMode here keeps the next chunk from being treated as
                            // an outside mode change.
                            currentMode = Mode.RECORD_FEEDBACK
                            onFeedbackTriggered()
                        } else {
                            mode = Mode.RECORD_COACH
                            resetCapture()
                            currentMode = Mode.RECORD_COACH
                            onCoachTriggered()
                        }
                        // The rest of this chunk is neither decoded nor recorded, so recording
                        // starts with the next read.
                        break
                    }
                }
            } else {
                for (i in 0 until n) {
                    captureBuffer.add(readBuffer[i])
                }
                totalMs += chunkMs

                // The RMS is on a 0–1 scale, so the 0.016 threshold is about amplitude 524 out of
                // 32768.
                val rms = calcRms(readBuffer, n)
                if (rms > 0.016) {
                    speechMs += chunkMs
                    silenceMs = 0
                } else {
                    silenceMs += chunkMs
                }

                val maxSilenceMs = when (activeMode) {
                    Mode.RECORD_FEEDBACK -> 1800
                    Mode.RECORD_COACH -> 1300
                    else -> 1200
                }
                val maxRecordingMs = if (activeMode == Mode.RECORD_FEEDBACK) {
                    22_000
                } else {
                    12_000
                }

                // For example, in coach mode with 2 s of speech followed by 13 quiet chunks,
                // silenceMs reaches 1300 and the capture flushes at 3.3 s. A feedback capture with
                // no speech at all ends at 1800 ms.
                val shouldFlush = forceStopCapture || totalMs >= maxRecordingMs || (
                    totalMs >= 900 && silenceMs >= maxSilenceMs
                )
                if (!shouldFlush) continue

                val wavBase64 = encodePcmToWavBase64(captureBuffer)
                val durationMs = totalMs
                // With 100 ms chunks, at least three chunks above the threshold are needed.
                val hasSpeech = speechMs >= 260

                // The mode is reset before the callbacks run, so a callback that starts a new
                // capture is not overwritten by this reset.
                mode = Mode.IDLE_KWS
                currentMode = Mode.IDLE_KWS
                resetCapture()
                val sp = spotter
                val st = stream
                if (sp != null && st != null) {
                    runCatching { sp.reset(st) }
                }

                // Callbacks run on the worker thread. Coach audio is always delivered along with
                // its hasSpeech flag, while feedback and manual audio without speech only produce
                // a status message.
                when (activeMode) {
                    Mode.RECORD_FEEDBACK -> {
                        if (hasSpeech) {
                            onFeedbackAudioReady(wavBase64, durationMs)
                        } else {
                            onStatusChanged("⚠️ 未听到反馈内容，已恢复待命")
                        }
                    }
                    Mode.RECORD_COACH -> onCoachAudioReady(wavBase64, durationMs, hasSpeech)
                    Mode.RECORD_MANUAL -> {
                        if (hasSpeech) onManualAudioReady(wavBase64, durationMs)
                        else onStatusChanged("🟢 离线待命 · 喊“教练看一下”")
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Samples are scaled to −1..1 before squaring. For example, a constant 16384 gives 0.5.
     */
    private fun calcRms(buf: ShortArray, len: Int): Double {
        if (len <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until len) {
            val v = buf[i] / 32768.0
            sum += v * v
        }
        return sqrt(sum / len)
    }

    /**
     * Builds a 44-byte RIFF/WAVE header followed by little-endian PCM. For example, 16000 samples
     * give a data size of 32000 and a RIFF size of 32036.
     */
    private fun encodePcmToWavBase64(samples: List<Short>): String {
        val pcmBytes = samples.size * 2
        val pcm = ByteBuffer.allocate(pcmBytes).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { pcm.putShort(it) }

        val out = ByteArrayOutputStream(44 + pcmBytes)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt(36 + pcmBytes)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1) // PCM
        header.putShort(1) // mono
        header.putInt(SAMPLE_RATE)
        // The byte rate is 16000 × 2 = 32000, followed by a block align of 2 bytes and 16 bits per
        // sample.
        header.putInt(SAMPLE_RATE * 2)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(pcmBytes)

        out.write(header.array())
        out.write(pcm.array())
        // NO_WRAP keeps the base64 output on a single line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Waits up to 500 ms for the loop to finish. The spotter and stream are kept, so a later
     * start() reuses them.
     */
    fun stop() {
        running.set(false)
        runCatching { workerThread?.join(500) }
        workerThread = null

        runCatching { aec?.release() }
        aec = null

        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
    }

    /**
     * The stream is released before the spotter that created it.
     */
    fun release() {
        stop()
        runCatching { stream?.release() }
        stream = null
        runCatching { spotter?.release() }
        spotter = null
    }
}
