package com.belnevia.fitness

import android.os.Looper
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GuideAndCoachTest : AppTestBase() {
    @Test
    fun detailShowsNextWorkGuidePausesTickerSpeaksAndResumes() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        click("🔍 详细指导")
        assertTrue(shown("📖 臀桥"))
        assertTrue(shown("当前为“铺好瑜伽垫，仰卧准备”"))
        assertFalse(state.running)
        tick(3)
        assertEquals(10, state.remainSec)
        click("🔊 播报指引")
        waitUntil { server.spokenTexts.any { it.startsWith("动作：臀桥。") } }
        click("✅ 看完了，继续练")
        assertTrue(state.running)
        tick(2)
        assertEquals(8, state.remainSec)
    }

    @Test
    fun detailFallsBackToTheStepsOwnText() {
        launch()
        vm.startRoutine("fullA")
        while (state.stepIndex < 8) click("⏭ 下一步")
        click("🔍 详细指导")
        assertTrue(shown("📖 原地踏步放松"))
        assertTrue(shown("专注控制发力"))
        assertTrue(shown("轻松踏步，摆臂放松。"))
    }

    @Test
    fun coachAnswersOpeningQuickAndVoiceQuestionsThenResumes() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        click("🤖 智能教练")
        waitUntil { shown("收到提问“教练看一下我当前这个动作标准吗？”：参考了 0 张画面、0 条对话历史") }
        assertEquals("assistant", state.coachMessages.last().role)
        click("小腿？")
        waitUntil { shown("收到提问“我刚才小腿有没有往前冲太多？”：参考了 0 张画面、2 条对话历史") }
        click("🎤 语音追问")
        Mic.loudChunks = 8
        waitUntil(20_000) { shown("收到提问“听到约 0.8 秒语音”") }
        click("关闭并继续训练")
        assertTrue(state.running)
        tick(1)
        assertEquals(9, state.remainSec)
    }

    @Test
    fun followUpAnswerKeepsItsStatusUntilItsSpeechEnds() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        click("🤖 智能教练")
        val clock = shadowOf(Looper.getMainLooper())
        waitUntil { clock.idleFor(Duration.ofMillis(100)); state.coachStatusText == "🟢 点“追问一句”或返回继续练" }
        // The first answer has ended, and the shared player is left in its ended state.
        val spoken = server.spokenTexts.size
        click("小腿？")
        waitUntil { server.spokenTexts.size > spoken }
        settle()
        clock.idleFor(Duration.ofMillis(300))
        assertTrue(state.coachStatusText.startsWith("🗣️ 教练点评中"))
    }

    @Test
    fun failingCoachShowsAnalysisFailure() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        server.stop()
        click("🤖 智能教练")
        waitUntil { state.coachStatusText.startsWith("⚠️ 分析失败") }
        assertTrue(shown("分析失败："))
        assertFalse(state.coachBusy)
    }

    @Test
    fun voiceQuestionUnderTwoCharactersIsNotHeard() {
        val mock = MockWebServer()
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/transcribe" -> MockResponse().setBody("""{"ok":true,"text":"嗯"}""")
                else -> MockResponse().setBody("""{"ok":true}""")
            }
        }
        mock.start()
        System.setProperty("fitness.api.base", mock.url("/").toString().trimEnd('/'))
        try {
            launch()
            vm.startFollowUpVoice()
            Mic.loudChunks = 8
            waitUntil(20_000) { state.coachStatusText == "🟢 没听清，可点追问再说一句" }
            assertFalse(state.coachBusy)
            assertTrue(mock.requestCount > 0 && (1..mock.requestCount).none { mock.takeRequest().path == "/api/coach" })
        } finally {
            mock.shutdown()
        }
    }
}
