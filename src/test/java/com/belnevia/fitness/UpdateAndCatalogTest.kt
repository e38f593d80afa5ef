/*
 * Covers app updates and the live catalog against WorkoutApiServer, whose apkFile, version fields
 * and catalogFile each test sets. The update chip and the download button drive the view model.
 * Results are read from its status text, progress and availableUpdate, and from the intents
 * Robolectric records. One test calls AppUpdater.downloadApk directly to watch its progress
 * callbacks.
 */
package com.belnevia.fitness

import android.content.Intent
import android.provider.Settings
import com.belnevia.fitness.data.AppUpdater
import com.belnevia.fitness.data.AppVersionInfo
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateAndCatalogTest : AppTestBase() {
    /**
     * Writes a temp APK of the given size with a repeating byte pattern, so the content and hash
     * are fixed for each size.
     */
    private fun apk(size: Int) = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    @Test
    fun manualCheckReportsFailureLatestAndNewerVersion() {
        launch()
        click("🚀 v3.11")
        // No apkFile is set yet, so the server's /api/version answers 404.
        waitUntil { state.updateStatusText?.startsWith("检查更新失败：HTTP 404") == true }
        server.apkFile = apk(2048)
        // The server's default version is code 3, name 3.11, the same as the chip label, so no
        // update is offered.
        click("🚀 v3.11")
        waitUntil { state.updateStatusText == "当前 v3.11 已是最新版" }
        server.apkVersionCode = 4
        server.apkVersionName = "3.12"
        server.apkChangelog = "修复倒计时"
        click("🚀 v3.11")
        waitUntil { shown("发现新版本 v3.12（修复倒计时）") }
        assertTrue(shown("立即下载安装"))
    }

    @Test
    fun downloadAsksForInstallPermissionRefusesWrongHashAndStartsInstaller() {
        val file = apk(300_000)
        server.apkFile = file
        server.apkVersionCode = 4
        launch()
        waitUntil { state.availableUpdate != null }
        // Without install permission, the download first sends the user to the unknown-sources
        // settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        click("立即下载安装")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // One extra byte is added after availableUpdate was fetched, so the file served no longer
        // matches the size and SHA-256 the app holds, and verification fails.
        file.appendBytes(byteArrayOf(1))
        click("立即下载安装")
        waitUntil { state.updateStatusText == "更新下载失败：安装包校验失败（大小或 SHA-256 不符）" }

        click("🚀 v3.11")
        // A fresh check picks up the new size, 300,001 bytes, along with its new hash.
        waitUntil { state.availableUpdate!!.sizeBytes == 300_001L }
        click("立即下载安装")
        waitUntil { state.updateStatusText == "校验通过，正在拉起系统覆盖安装..." }
        // A verified download ends at 100% and launches the system installer with an APK view
        // intent.
        assertEquals(100, state.updateProgress)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun downloadReportsRisingPercentUpToHundred() {
        val file = apk(500_000)
        server.apkFile = file
        // Lowercase hex SHA-256, the same format the server sends from /api/version.
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        val seen = mutableListOf<Int>()
        val result = runBlocking { AppUpdater(app).downloadApk(AppVersionInfo(sizeBytes = 500_000, sha256 = sha)) { seen += it } }
        assertEquals(500_000L, result.getOrThrow().length())
        // Expects more than two progress updates, never decreasing, ending at 100.
        assertTrue(seen.size > 2 && seen == seen.sorted() && seen.last() == 100)
    }

    @Test
    fun newerCatalogReplacesRoutinesAndIsKeptForNextStart() {
        val seed = File("src/main/assets/fitness_data.json").readText()
        server.catalogFile = File.createTempFile("catalog", ".json").apply {
            // Changes the content hash and the first routine's title, so the newer catalog is
            // applied and its title is visible.
            writeText(seed.replace("seed-2026-12", "live-2").replace("A 日全套 · 臀腿髋主导", "A 日全套 · 新版"))
        }
        launch()
        waitUntil { state.routines.first().title == "A 日全套 · 新版" }
        scenario.close()
        // With the server stopped, the second launch can only show the new title from the catalog
        // the app kept.
        server.stop()
        launch()
        assertEquals("A 日全套 · 新版", state.routines.first().title)
    }
}
