package com.galsatix.vpn.utils

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The HTTP pings, against a local server that answers each request with 200. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val web = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { web ->
        thread(isDaemon = true) {
            runCatching {
                while (true) web.accept().use {
                    val reader = it.getInputStream().bufferedReader()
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
        assertTrue(NetworkSpeedTest().measureHttpPing("127.0.0.1", web.localPort) >= 0)
    }

    @Test
    fun okHttpBatchTestReachesEachHostAndPort() {
        val pings = OkHttpSpeedTest().batchTest(listOf("127.0.0.1" to web.localPort))
        assertTrue("$pings", pings.getValue("127.0.0.1:${web.localPort}") >= 0)
    }
}
