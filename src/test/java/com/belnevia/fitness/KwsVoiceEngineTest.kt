/*
 * Runs KwsVoiceEngine on Robolectric with the shared Mic object as the AudioRecord source, so the
 * engine's capture loop reads scripted audio chunks. Takes arrive on the engine's own thread
 * through the fifth constructor callback into a blocking queue. Status texts arrive through the
 * last callback into a thread-safe list, which the test thread polls with timeouts. One test
 * decodes the WAV header of a finished take; the other checks that a take with too little speech
 * is dropped.
 */
package com.belnevia.fitness

import android.util.Base64
import com.belnevia.fitness.AppTestBase.Mic
import com.belnevia.fitness.audio.KwsVoiceEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class KwsVoiceEngineTest {
    private val takes = LinkedBlockingQueue<Pair<String, Int>>()
    private val statuses = CopyOnWriteArrayList<String>()
    private lateinit var engine: KwsVoiceEngine

    @Before
    fun start() {
        ShadowAudioRecord.setSource(Mic)
        // Mic is a single object shared by all tests, so its loud count is reset before each
        // engine starts.
        Mic.loudChunks = 0
        engine = KwsVoiceEngine(RuntimeEnvironment.getApplication(), {}, {}, { _, _, _ -> }, { _, _ -> }, { wav, ms -> takes.put(wav to ms) }, { statuses += it })
        // start() reports whether the engine came up, and every test needs the capture loop
        // running.
        assertTrue(engine.start())
    }

    @After
    fun stop() = engine.release()

    /** Starts a manual question whose first [loud] chunks of 100 ms are speech. */
    private fun ask(loud: Int) {
        Mic.onNextRead = {
            engine.startManualQuestion()
            Mic.loudChunks = loud
        }
    }

    @Test
    fun silenceEndsATakeEncodedAsWav() {
        ask(loud = 5)
        // Waits up to 10 s; if no take arrives, !! fails the test with a NullPointerException.
        val (wavBase64, durationMs) = takes.poll(10, TimeUnit.SECONDS)!!
        // 500 ms of speech, then 1200 ms of unbroken quiet end the take.
        assertEquals(1700, durationMs)
        val wav = Base64.decode(wavBase64, Base64.DEFAULT)
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // 1700 ms at 16 samples per ms, 2 bytes each, gives 54,400 bytes of PCM.
        val pcmBytes = 1700 * 16 * 2
        assertEquals(44 + pcmBytes, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size counts everything after its first 8 bytes: the remaining 36 header bytes
        // plus the data.
        assertEquals(36 + pcmBytes, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        // Offsets 20 and 22 hold format 1 (plain PCM) and one channel. Offset 28 holds the byte
        // rate: 16,000 samples × 2 bytes = 32,000.
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(16_000, header.getInt(24))
        assertEquals(32_000, header.getInt(28))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        assertEquals(pcmBytes, header.getInt(40))
    }

    @Test
    fun tooLittleSpeechIsNotSent() {
        // Two loud chunks are only 200 ms of speech.
        ask(loud = 2)
        val deadline = System.currentTimeMillis() + 10_000
        // The engine posts the idle status from its own thread, so the test polls for up to 10 s.
        while ("🟢 离线待命 · 喊“教练看一下”" !in statuses && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue("🟢 离线待命 · 喊“教练看一下”" in statuses)
        // poll() without a timeout returns at once, giving null when nothing was queued.
        assertNull(takes.poll())
    }
}
