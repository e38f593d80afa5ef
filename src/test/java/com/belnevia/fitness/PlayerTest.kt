/*
 * Checks the workout player: starting, resuming and discarding routines, the per-second countdown,
 * closing and finishing, and the order in which back presses close things. Button clicks or direct
 * view-model calls drive the player, and tick() advances time. Saved sessions are read back from
 * WorkoutApiServer.sessions, where an update replaces the row with the same id, so most tests
 * assert on a single row. From the numbers below, fullA opens with a 10 s step and then a 40 s
 * bridge, and only work steps add to activeSec.
 */
package com.belnevia.fitness

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : AppTestBase() {
    @Test
    fun startsRecommendedRoutine() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        assertTrue(state.playerOpen)
        // With no completed session, the server's next-routine index is -1 + 1 = 0, so the first
        // catalog routine, fullA, is recommended.
        assertEquals("fullA", state.routineKey)
        assertTrue(shown("A日全套  ·  第 1/9 步"))
    }

    @Test
    fun resumesUnfinishedSessionAtItsStepAndKeepsItsId() {
        val id = seedSession("fullA", "A日全套", Instant.now(), 40, 3, completed = false)
        launch()
        // The seeded row is from today, unfinished and not discarded, so the server offers it as
        // the resumable session.
        click("▶️ 继续今日训练 · 最近步骤 + 5秒倒计时")
        assertEquals(3, state.stepIndex)
        assertEquals(40, state.activeSec)
        click("关闭")
        // Closing writes endedAt onto the same row through an update; a second row would make
        // single() throw.
        waitUntil { server.sessions.single().endedAt.isNotEmpty() }
        assertEquals(id, server.sessions.single().id)
        assertEquals(3, server.sessions.single().stepsDone)
    }

    @Test
    fun resumeIndexIsClampedToLastStep() {
        // stepsDone of 99 is far beyond fullA's 9 steps.
        seedSession("fullA", "A日全套", Instant.now(), 40, 99, completed = false)
        launch()
        vm.startRecommendedRoutine()
        // The step index is clamped to the last index: 9 − 1 = 8.
        assertEquals(8, state.stepIndex)
    }

    @Test
    fun discardMarksSessionAndStartsFresh() {
        seedSession("fullB", "B日全套", Instant.now(), 40, 2, completed = false)
        launch()
        // An unfinished fullB from today makes the server show B instead of the next routine.
        assertTrue(shown("🔥 今天：B日全套"))
        click("🗑 不要续传，清掉续传记录并从头重新打卡")
        // Discarding starts the server's freshKey. With nothing completed, that is the first
        // routine, fullA.
        assertEquals("fullA", state.routineKey)
        assertEquals(0, state.stepIndex)
        // The row is kept but marked, and the server skips rows with this note when it looks for a
        // resumable session.
        waitUntil { server.sessions.single().note == "__discarded__" }
    }

    @Test
    fun routineFromListAndLooseModeAddFiveSecondsToMoveRestSwitch() {
        launch()
        click("展开 ▼")
        // The six-step card totals 160 s in standard mode.
        assertTrue(shown("6 步 · 2 分 40 秒"))
        click("🔴 标准模式")
        // Loose mode adds 5 s to each of three non-work steps: 160 + 15 = 175 s, which is what the
        // steps asserted below add up to.
        assertTrue(shown("6 步 · 2 分 55 秒"))
        click("B 日全套 · 核心背部主导")
        assertEquals("fullB", state.routineKey)
        assertEquals(listOf(15, 40, 25, 40, 25, 30), state.steps.map { it.sec })
    }

    @Test
    fun countdownAdvancesStepsAndPlayerControlsWork() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        // The first step lasts 10 s. Three ticks leave 7, and seven more move on to the 40 s
        // bridge.
        tick(3)
        assertEquals(7, state.remainSec)
        tick(7)
        assertEquals(1, state.stepIndex)
        assertEquals(40, state.remainSec)
        click("⏸ 暂停")
        // While paused, ticks must not move the countdown.
        tick(5)
        assertEquals(40, state.remainSec)
        click("▶ 继续练")
        tick(2)
        assertEquals(38, state.remainSec)
        click("⏭ 下一步")
        assertEquals(2, state.stepIndex)
        // Going back restarts the earlier step from its full 40 s, not the 38 that were left.
        click("⏮ 上一步")
        assertEquals(1, state.stepIndex)
        assertEquals(40, state.remainSec)
    }

    @Test
    fun lastStepOpensFinishedCardAndSavesCompletedSessionWithPain() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        // 25 ticks cover the 10 s first step and 15 s of the bridge, which is enough active time
        // to create the session row. Finishing then updates that row rather than creating a new
        // one.
        tick(25)
        waitUntil { server.sessions.size == 1 }
        settle()
        // Keeps clicking skip until the finished card opens, however many steps are left.
        while (!state.finishedCardOpen) click("⏭ 下一步")
        assertTrue(shown("🎉 本套训练完成"))
        waitUntil { server.sessions.single().completed == 1 }
        assertEquals(9, server.sessions.single().stepsDone)
        // The pain score updates the completed row instead of adding a second one.
        click("2")
        waitUntil { server.sessions.single().painLevel == "2" }
        assertEquals(1, server.sessions.size)
    }

    @Test
    fun closingEarlySavesPartialProgress() {
        launch()
        click("▶️ 开始从头跟练 · 5s倒计时开练")
        click("⏭ 下一步")
        // Even with one skipped step and no ticks, closing leaves a row with stepsDone 1 and
        // completed 0.
        click("关闭")
        assertFalse(state.playerOpen)
        waitUntil { server.sessions.size == 1 }
        assertEquals(0, server.sessions.single().completed)
        assertEquals(1, server.sessions.single().stepsDone)
    }

    @Test
    fun sessionIsCreatedAfter15ActiveSecondsAndSyncedEvery60() {
        launch()
        vm.startRoutine("fullA")
        // The 10 s first step plus 14 s of bridge gives 14 active seconds, one short of creating
        // the session.
        tick(10 + 14)
        settle()
        assertTrue(server.sessions.isEmpty())
        tick(1)
        waitUntil { server.sessions.size == 1 }
        assertEquals(15, server.sessions.single().durationSec)
        settle()
        // The bridge's last 25 s, rest 20, clamshell 30, switch 5, then 4 s into the second clamshell.
        tick(25 + 20 + 30 + 5 + 4)
        settle()
        // Only work seconds count: 15 + 25 + 30 + 4 = 74. The rest and switch seconds are left
        // out.
        assertEquals(74, state.activeSec)
        // No sync has happened yet, since 74 − 15 is under 60.
        assertEquals(15, server.sessions.single().durationSec)
        tick(1)
        // At 75 = 15 + 60 active seconds, the row is synced.
        waitUntil { server.sessions.single().durationSec == 75 }
    }

    @Test
    fun quickFinishIsNotRecordedButPainScoreSavesItAsSixtySeconds() {
        launch()
        vm.startRoutine("fullA")
        // Skipping every step without a tick leaves no active time, so finishing alone writes
        // nothing.
        while (!state.finishedCardOpen) click("⏭ 下一步")
        settle()
        assertTrue(server.sessions.isEmpty())
        click("1")
        waitUntil { server.sessions.size == 1 }
        val row = server.sessions.single()
        // The row saved by the pain click records 60 s, even though no second was counted.
        assertEquals(60, row.durationSec)
        assertEquals(1, row.completed)
        assertEquals("1", row.painLevel)
    }

    @Test
    fun backClosesCalibrationDetailCoachAndPlayerThenLeaves() {
        launch()
        vm.startRoutine("fullA")
        vm.openCoachManual()
        vm.openDetail()
        vm.openCalibDialog()
        // Each back press closes only the topmost layer: calibration, then detail, coach and
        // player. The fifth press finishes the activity.
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        back()
        assertFalse(state.calibOpen)
        assertNotNull(state.detailGuide)
        back()
        assertNull(state.detailGuide)
        assertTrue(state.coachOpen)
        back()
        assertFalse(state.coachOpen)
        assertTrue(state.playerOpen)
        back()
        assertFalse(state.playerOpen)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }
}
