package com.belnevia.fitness.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.belnevia.fitness.data.ApiClient
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import android.media.AudioAttributes as MediaAudioAttributes

/**
 * Coach voice.
 *
 *  - Every utterance is synthesized into an MP3 through [ApiClient] and played
 *    through a reused [ExoPlayer]. Files are cached on disk so repeated
 *    phrases cost nothing.
 *  - [speak] is fully ASYNC. The next phrase can be [prefetch]ed while the
 *    current one plays.
 *  - Beeps are synthesized locally so cue rhythm never depends on the net.
 */
class TtsPlayer(
    private val context: Context,
    private val apiClient: ApiClient,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var player: ExoPlayer? = null
    private val cacheDir = File(context.filesDir, "tts_cache").apply { mkdirs() }
    // key -> in-flight fetch (dedup prefetch vs play)
    private val inflight = ConcurrentHashMap<String, CompletableDeferred<File?>>()
    private val fetchMutex = Mutex()
    // Only the newest speak() should ever reach the audio output. Every
    // speak() bumps the generation; a coroutine whose generation is no
    // longer current simply returns without playing.
    private val playSeq = AtomicInteger(0)
    private var activeJob: Job? = null

    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    private suspend fun ensurePlayer(): ExoPlayer = withContext(Dispatchers.Main.immediate) {
        // Built lazily once and reused for every utterance; the player does not manage audio focus
        // itself.
        player ?: ExoPlayer.Builder(context).build().also { p ->
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                /* handleAudioFocus = */ false,
            )
            p.volume = 1f
            player = p
        }
    }

    private fun cacheKey(text: String, voice: String, rate: String): String {
        // Trimming lets whitespace variants share one cache entry; voice and rate are in the key
        // so the same text in another voice or speed gets its own file.
        val raw = "$voice|$rate|${text.trim()}"
        val md = MessageDigest.getInstance("MD5").digest(raw.toByteArray(Charsets.UTF_8))
        return md.joinToString("") { "%02x".format(it) }
    }

    /** MP3 file for text, from disk cache or the server (deduped). */
    private suspend fun getOrFetchMp3(text: String, voice: String, rate: String): File? {
        val t = text.trim()
        if (t.isEmpty()) return null
        val key = cacheKey(t, voice, rate)
        val out = File(cacheDir, "$key.mp3")
        if (out.exists() && out.length() > 256) return out

        // The mutex makes lookup and insert atomic, so a prefetch and a speak for the same key
        // share one server request instead of racing.
        val deferred = fetchMutex.withLock {
            inflight[key] ?: CompletableDeferred<File?>().also { d ->
                inflight[key] = d
                scope.launch(Dispatchers.IO) {
                    try {
                        val data = apiClient.synthesizeTtsMp3(t, voice, rate).getOrNull()
                        val f = if (data != null && data.size > 256) {
                            // Bytes go to a temp file first, so the final path appears only once
                            // fully written and the exists check never sees a partial MP3.
                            val tmp = File(cacheDir, "$key.tmp")
                            tmp.writeBytes(data)
                            tmp.renameTo(out)
                            out
                        } else null
                        d.complete(f)
                    } catch (e: Throwable) {
                        d.complete(null)
                    } finally {
                        // Removal comes after completion, so waiters already hold the result; a
                        // failed fetch leaves no entry, so the next call retries.
                        inflight.remove(key)
                    }
                }
            }
        }
        return deferred.await()
    }

    /** Warm the cache for an upcoming line (call while the current one plays). */
    fun prefetch(text: String, voice: String, rate: String = "+6%") {
        if (text.isBlank()) return
        scope.launch(Dispatchers.IO) { runCatching { getOrFetchMp3(text, voice, rate) } }
    }

    fun speak(text: String, voice: String, rate: String = "+4%", onDone: (() -> Unit)? = null) {
        val t = text.trim()
        // Supersede older speech/countdown FIRST so a stale queued line can't
        // sneak in while this one is synthesizing.
        val gen = playSeq.incrementAndGet()
        activeJob?.cancel()
        // Blank text still supersedes earlier speech and calls onDone synchronously.
        if (t.isEmpty()) {
            _isSpeaking.value = false
            onDone?.invoke()
            return
        }
        activeJob = scope.launch {
            val file = withContext(Dispatchers.IO) { getOrFetchMp3(t, voice, rate) }
            // A newer speak() took over while this one was synthesizing —
            // drop it instead of talking over the new cue.
            if (gen != playSeq.get()) return@launch
            if (file == null || !file.exists()) {
                // TTS failed. Still report completion.
                _isSpeaking.value = false
                onDone?.invoke()
                return@launch
            }
            val p = ensurePlayer()
            // ensurePlayer suspends, so a newer speak may have arrived meanwhile; check again
            // before touching the player.
            if (gen != playSeq.get()) return@launch

            _isSpeaking.value = true
            // Fire onDone + clear speaking flag EXACTLY once via END/IDLE.
            // (Guard: onPlaybackStateChanged fires both ENDED and later IDLE,
            // which would otherwise play the next reminder twice.)
            var finished = false
            var listener: Player.Listener? = null
            fun finishOnce() {
                if (finished) return
                finished = true
                // Detach so this utterance's listener never reacts to state changes of the next
                // item played on the shared player.
                listener?.let { p.removeListener(it) }
                // Only the current generation reports completion; a superseded or cancelled speak
                // never invokes its onDone.
                if (gen == playSeq.get()) {
                    scope.launch {
                        delay(260) // short grace period before reporting completion
                        // Re-check after the delay: a newer cue may have arrived meanwhile.
                        if (gen == playSeq.get()) {
                            _isSpeaking.value = false
                            onDone?.invoke()
                        }
                    }
                }
            }
            listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED ||
                        playbackState == Player.STATE_IDLE
                    ) finishOnce()
                }

                override fun onPlayerError(error: PlaybackException) {
                    finishOnce()
                }
            }
            // Stop and clear first so any earlier utterance is cut off before the new item loads;
            // the listener joins after, so that stop's move to IDLE doesn't end this utterance.
            p.stop()
            p.clearMediaItems()
            p.addListener(listener)
            p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            p.prepare()
            p.playWhenReady = true

            // Safety net only (normal completion comes from the listener).
            // Generous so a longer coaching line is never cut off.
            val safetyMs = (t.length * 360L).coerceIn(8_000L, 45_000L)
            delay(safetyMs)
            finishOnce()
        }
    }

    fun stopAll() {
        playSeq.incrementAndGet() // invalidate anything still awaiting
        activeJob?.cancel()
        activeJob = null
        // The player is created and used on the main dispatcher, so it is stopped there too.
        scope.launch {
            player?.stop()
            _isSpeaking.value = false
        }
    }

    fun beep(freqHz: Int = 880, durationMs: Int = 95, gain: Double = 0.35) {
        scope.launch(Dispatchers.IO) {
            runCatching {
                val sampleRate = 44100
                // At 95 ms: 95 * 44100 / 1000 = 4189 samples after integer division.
                val n = durationMs * sampleRate / 1000
                if (n <= 0) return@runCatching
                val samples = ShortArray(n)
                // Fade in and out to avoid clicks; 4189 / 5 = 837, capped at 440 samples (about 10
                // ms).
                val ramp = (n / 5).coerceAtMost(440)
                for (i in 0 until n) {
                    val env = when {
                        i < ramp -> i.toDouble() / ramp
                        i > n - ramp -> (n - i).toDouble() / ramp
                        else -> 1.0
                    }
                    val v = sin(2.0 * PI * freqHz * i / sampleRate) * gain * env
                    samples[i] = (v * Short.MAX_VALUE).toInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        MediaAudioAttributes.Builder()
                            .setUsage(MediaAudioAttributes.USAGE_MEDIA)
                            .setContentType(MediaAudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build()
                    )
                    .setBufferSizeInBytes(n * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                track.write(samples, 0, n)
                track.play()
                // Extra 80 ms lets the static buffer finish playing before stop and release.
                delay(durationMs + 80L)
                track.stop()
                track.release()
            }
        }
    }

    fun release() {
        stopAll()
        scope.launch {
            player?.release()
            player = null
        }
    }
}
