/*
 * Tests the HTTP ping helpers against a small local web server, and checks the config file the SSR
 * speed test writes. web is a loopback server socket, and a daemon thread answers each connection
 * to it with an empty 200 response. The socket is closed after each test, which ends that thread.
 */
package com.galsatix.vpn.utils

import com.galsatix.vpn.utils.cesus.SSRConfig
import com.galsatix.vpn.utils.cesus.SSRSpeedTestWithSocks5
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The HTTP pings, against a local server that answers each request with 200, and the SSR speed test's config. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val web = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { web ->
        thread(isDaemon = true) {
            runCatching {
                while (true) web.accept().use {
                    val reader = it.getInputStream().bufferedReader()
                    // Reads request lines up to the blank line that ends the headers. A null at
                    // end of stream also stops the read, so a client that closes early cannot
                    // stall the loop.
                    while (!reader.readLine().isNullOrEmpty()) continue
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
    }

    @After
    fun close() = web.close()

    @Test
    fun httpPingReachesTheGivenHostAndPort() {
        // Only a non-negative result is checked, not any particular duration.
        assertTrue(NetworkSpeedTest().measureHttpPing("127.0.0.1", web.localPort) >= 0)
    }

    @Test
    fun okHttpBatchTestReachesEachHostAndPort() {
        val pings = OkHttpSpeedTest().batchTest(listOf("127.0.0.1" to web.localPort))
        // Results are keyed by host:port, and the whole map is printed in the failure message.
        assertTrue("$pings", pings.getValue("127.0.0.1:${web.localPort}") >= 0)
    }

    @Test
    fun ssrConfigFileKeepsObfsUnderItsOwnKeys() {
        val app = RuntimeEnvironment.getApplication()
        // Only the config file is examined afterwards. Exactly one file named with the ssr_config_
        // prefix must exist in the cache directory.
        SSRSpeedTestWithSocks5(app).testThroughSocks5Proxy(SSRConfig("127.0.0.1", 1, "pw", obfs = "http_simple", obfsParam = "a.com"), "http://127.0.0.1:1/")
        val config = JSONObject(app.cacheDir.listFiles()!!.single { it.name.startsWith("ssr_config_") }.readText())
        // protocol_param is empty because none was given, while obfs and obfs_param keep the
        // values passed in under their own keys.
        assertEquals("", config.getString("protocol_param"))
        assertEquals("http_simple", config.getString("obfs"))
        assertEquals("a.com", config.getString("obfs_param"))
    }
}
