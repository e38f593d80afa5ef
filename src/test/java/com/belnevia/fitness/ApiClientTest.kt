package com.belnevia.fitness

import com.belnevia.fitness.data.ApiClient
import com.belnevia.fitness.data.CoachRequest
import com.belnevia.fitness.data.CreateSessionRequest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ApiClientTest {
    private val mock = MockWebServer()
    private val api = ApiClient()
    private val create = CreateSessionRequest("fullA", "A日全套", "2026-12-16T08:00:00Z")

    @Before
    fun start() {
        mock.start()
        System.setProperty("fitness.api.base", mock.url("/").toString().trimEnd('/'))
    }

    @After
    fun stop() = mock.shutdown()

    private fun answer(code: Int, body: String) = mock.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun httpErrorsWithAndWithoutJsonBody() = runBlocking {
        answer(502, "<html>bad gateway</html>")
        assertEquals("HTTP 502: <html>bad gateway</html>", api.fetchSessions().exceptionOrNull()!!.message)
        answer(409, """{"ok":false,"error":"会话冲突"}""")
        assertEquals("会话冲突", api.createSession(create).exceptionOrNull()!!.message)
        answer(500, """{"ok":true,"id":3}""")
        assertEquals("HTTP 500", api.createSession(create).exceptionOrNull()!!.message)
        answer(500, "oops")
        assertTrue(api.createSession(create).exceptionOrNull() is SerializationException)
    }

    @Test
    fun okFalseBlankCatalogAndEmptyTtsAreFailures() = runBlocking {
        answer(200, """{"ok":false}""")
        assertEquals("读取云端记录失败", api.fetchSessions().exceptionOrNull()!!.message)
        answer(200, """{"ok":false}""")
        assertEquals("AI 教练分析失败 HTTP 200", api.askCoach(CoachRequest("问", "臀桥")).exceptionOrNull()!!.message)
        answer(200, "  ")
        assertEquals("拉取动作库失败 HTTP 200", api.fetchLatestCatalogJson().exceptionOrNull()!!.message)
        answer(200, "")
        assertEquals("TTS 合成失败 HTTP 200", api.synthesizeTtsMp3("你好", "zh-CN-YunxiNeural", "+0%").exceptionOrNull()!!.message)
    }
}
