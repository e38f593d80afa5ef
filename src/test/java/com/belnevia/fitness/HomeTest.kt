/*
 * Drives the home screen through AppTestBase against the in-process WorkoutApiServer: sessions are
 * seeded first, the activity is launched, and the assertions read both rendered texts and
 * view-model state. The expected recommendation, summary line and day lights follow from how
 * WorkoutApiServer builds its sessions response. Relaunching after server.stop() checks what the
 * screen still shows when the cloud cannot be reached.
 */
package com.belnevia.fitness

import com.belnevia.fitness.data.PrefsStore
import com.belnevia.fitness.data.UserPrefs
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTestBase() {
    @Test
    fun startShowsServerRecommendationLightsSummaryAndSessions() {
        // Yesterday's completed fullA is the last done routine, so the server recommends the
        // routine after it in catalog order, which is B. Week days and streak are both 1, from
        // yesterday alone, and today has 0 minutes. 600 s shows as 10m and 10分.
        seedSession("fullA", "A 日全套 · 臀腿髋主导", Instant.now().minus(Duration.ofDays(1)), 600, 9, completed = true)
        launch()
        assertTrue(shown("🔥 今天：B日全套"))
        assertTrue(shown("B 日全套 · 核心背部主导"))
        assertTrue(shown("本周 1 天 · 连续 1 天 · 今日 0 分"))
        assertTrue(shown("10m"))
        assertTrue(shown("A 日全套 · 臀腿髋主导"))
        assertTrue(shown("✅ 10分"))
        // The server sends seven day lights, from six days back through today.
        assertEquals(7, state.cloudData!!.last7Days.size)
    }

    @Test
    fun serverDownKeepsCachedCopyAndShowsCloudError() {
        seedSession("fullA", "A 日全套 · 臀腿髋主导", Instant.now().minus(Duration.ofDays(1)), 600, 9, completed = true)
        launch()
        // The first launch runs with the server up. The second launch's requests then fail, so the
        // recommendation and session it still shows come from what the app kept.
        scenario.close()
        server.stop()
        launch()
        assertTrue(shown("⚠️ 云端提示："))
        assertTrue(shown("🔥 今天：B日全套"))
        assertTrue(shown("✅ 10分"))
    }

    @Test
    fun refreshChipPicksUpNewSession() {
        launch()
        assertTrue(shown("暂无云端流水"))
        // The session is seeded after launch, so it can only reach the screen through the refresh
        // chip.
        seedSession("fullC", "C 日全套 · 踝膝稳定主导", Instant.now(), 300, 8, completed = true)
        click("☁️ 刷新D1打卡")
        // The refresh runs in the background; asserting before cloudLoading drops could see the
        // old list.
        waitUntil { !state.cloudLoading }
        assertTrue(shown("C 日全套 · 踝膝稳定主导"))
        assertFalse(shown("暂无云端流水"))
    }

    @Test
    fun calibrationDialogOpensAndCloses() {
        launch()
        click("🧭 复核支架功能")
        assertTrue(state.calibOpen)
        assertTrue(shown("对镜校准：摆好 Pad 支架"))
        // Robolectric has no camera: binding the preview reports the error.
        waitUntil { state.kwsStatusText.startsWith("⚠️ 相机异常：") }
        click("✓ 摆好了，关闭")
        assertFalse(state.calibOpen)
        assertFalse(shown("对镜校准：摆好 Pad 支架"))
    }

    @Test
    fun togglesAndVoiceChoiceSurviveANewViewModel() {
        launch()
        // Reads what PrefsStore has persisted, not the in-memory state.
        val stored = { runBlocking { PrefsStore(app).prefsFlow.first() } }
        // Each label shows the current setting, so clicking it flips that one: coach, voice and
        // beep go off, loose mode goes on, then the 晓晓 voice is chosen. Waiting for the stored
        // copy to match makes sure each write is saved before the next click.
        for (label in listOf("🤖 私教：开", "🔊 语音：开", "🔔 滴声：开", "🔴 标准模式", "女声·晓晓")) {
            click(label)
            waitUntil { stored() == state.prefs }
        }
        // Switching voice sends a confirmation phrase to /api/tts, which WorkoutApiServer records
        // in spokenTexts; waiting lets that request finish before the activity closes.
        waitUntil { server.spokenTexts.any { "教练音色已切换好" in it } }
        scenario.close()
        launch()
        // A fresh launch must read every flipped value back from storage.
        assertEquals(UserPrefs(loose = true, sound = false, voice = false, aiCoach = false, ttsVoice = "zh-CN-XiaoxiaoNeural"), state.prefs)
        assertTrue(shown("🤖 私教：关"))
        assertTrue(shown("🟡 宽松模式 +5秒"))
    }
}
