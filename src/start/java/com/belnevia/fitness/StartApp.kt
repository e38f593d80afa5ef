package com.belnevia.fitness

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.belnevia.fitness.stubs.WorkoutApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start run (README): MainActivity under Robolectric on a landscape tablet screen, against the
 * workout API replacement from stubs/. It walks through the screens as a user would, printing each
 * screen's texts and saving a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = WorkoutApiServer().start()
        System.setProperty("fitness.api.base", server.baseUrl)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var activity: MainActivity? = null
            scenario.onActivity { activity = it }
            fun show(name: String, ready: String) {
                val deadline = System.currentTimeMillis() + 15_000
                while (texts().none { ready in it } && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(20)
                }
                rule.waitForIdle()
                println("== $name ==\n" + texts().joinToString("\n"))
                val view = activity!!.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("-> ${file.absolutePath}")
            }
            fun click(text: String) = rule.onNodeWithText(text).performClick()

            show("1-home", "☁️ 刷新D1打卡")
            click("展开 ▼")
            show("2-routines", "收起 ▲")
            click("🧭 复核支架功能")
            show("3-calibration", "✓ 摆好了，关闭")
            click("✓ 摆好了，关闭")
            click("▶️ 开始从头跟练 · 5s倒计时开练")
            show("4-player", "⏸ 暂停")
            click("🔍 详细指导")
            show("5-detail", "🎯 练哪里 & 目标体感")
            click("✅ 看完了，继续练")
            click("🤖 智能教练")
            show("6-coach", "收到提问")
            click("关闭并继续训练")
            while (texts().none { "本套训练完成" in it }) click("⏭ 下一步")
            show("7-finished", "有效发力实练")
            click("1")
            click("回到首页，明天继续 💪")
            show("8-home-after", "✅ 1分")
        }
        server.stop()
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
