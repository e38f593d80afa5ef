package com.belnevia.fitness

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.belnevia.fitness.data.ApiClient
import com.belnevia.fitness.data.CreateSessionRequest
import com.belnevia.fitness.data.PrefsStore
import com.belnevia.fitness.data.UserPrefs
import com.belnevia.fitness.stubs.WorkoutApiServer
import com.belnevia.fitness.workout.MainUiState
import com.belnevia.fitness.workout.WorkoutViewModel
import java.time.Duration
import java.time.Instant
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** MainActivity as the app starts it, against the workout API replacement on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    protected val server = WorkoutApiServer()
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var scenario: ActivityScenario<MainActivity>
    protected lateinit var activity: MainActivity
    protected val vm: WorkoutViewModel get() = ViewModelProvider(activity)[WorkoutViewModel::class.java]
    protected val state: MainUiState get() = vm.uiState.value

    @Before
    fun startServer() {
        // AndroidViewModelFactory keeps the first Application it saw in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server.start()
        System.setProperty("fitness.api.base", server.baseUrl)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(Mic)
        Mic.loudChunks = 0
        Mic.onNextRead = null
        // The DataStore is one per process, so each test starts from the default preferences.
        runBlocking { PrefsStore(app).savePrefs(UserPrefs()) }
    }

    @After
    fun stopServer() {
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    protected fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        waitUntil { !state.cloudLoading }
    }

    protected fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Lets pending network answers reach the main thread. */
    protected fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /** Advances the app's clock, one ticker second at a time. */
    protected fun tick(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    protected fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    protected fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun seedSession(key: String, title: String, startedAt: Instant, durationSec: Int, stepsDone: Int, completed: Boolean): Long =
        runBlocking {
            ApiClient().createSession(
                CreateSessionRequest(key, title, startedAt.toString(), durationSec = durationSec, stepsDone = stepsDone, stepsTotal = 9, completed = completed)
            ).getOrThrow().id!!
        }

    /** Robolectric's microphone: silence, or a loud tone for the next [loudChunks] reads of 100 ms. */
    object Mic : ShadowAudioRecord.AudioRecordSource {
        @Volatile var loudChunks = 0
        /** Runs inside the next read, before it is filled: what it sets applies to that chunk. */
        @Volatile var onNextRead: (() -> Unit)? = null

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(5)
            onNextRead?.let { onNextRead = null; it() }
            val loud = loudChunks > 0
            if (loud) loudChunks--
            for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                audioData[i] = if (loud) (sin(i * 0.3) * 12000).toInt().toShort() else 0
            }
            return sizeInShorts
        }
    }
}
