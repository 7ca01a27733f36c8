package com.galsatix.vpn.utils.cesus

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

/** The local SOCKS5 relays, driven by Java's own SOCKS client. */
@RunWith(RobolectricTestRunner::class)
class Socks5RelayTest {
    private val node = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    private val port = ServerSocket(0).use { it.localPort }
    private val config = SSRConfig("127.0.0.1", node.localPort, "pw")

    @After
    fun close() = node.close()

    private fun connect() = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use {
        it.connect(InetSocketAddress("127.0.0.1", node.localPort), 5000)
    }

    @Test
    fun javaProxyCarriesConnect() {
        val proxy = JavaSocks5Proxy(port)
        assertTrue(proxy.start())
        connect()
        node.accept().close()
        proxy.stop()
    }

    @Test
    fun ssrProxyServerCarriesConnectAndReportsFailure() {
        val proxy = SSRProxyServer(port, config)
        assertTrue(proxy.start())
        connect()
        assertEquals("127.0.0.1:${node.localPort}", node.accept().use { it.getInputStream().bufferedReader().readLine() })
        node.close()
        assertFailure()
        proxy.stop()
    }

    @Test
    fun simulatedProxyCarriesConnectAndReportsFailure() {
        val proxy = SSRSimulatedSocks5Proxy(port, config)
        assertTrue(proxy.start())
        connect()
        node.accept().close()
        node.close()
        assertFailure()
        proxy.stop()
    }

    private fun assertFailure() {
        val error = runCatching { connect() }.exceptionOrNull()
        assertTrue("$error", error is SocketException && error.message!!.contains("failure"))
    }
}
