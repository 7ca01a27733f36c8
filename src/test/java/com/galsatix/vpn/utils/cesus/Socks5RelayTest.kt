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
import kotlin.concurrent.thread

/** The local SOCKS5 relays, driven by Java's own SOCKS client. */
@RunWith(RobolectricTestRunner::class)
class Socks5RelayTest {
    private val node = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    private val port = ServerSocket(0).use { it.localPort }
    private val config = SSRConfig("127.0.0.1", node.localPort, "pw")

    @After
    fun close() = node.close()

    /** Connects through the relay, then 20 round trips to the node, which echoes all it gets, the relay's own header line first. */
    private fun connect(header: String? = null) = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use { client ->
        client.connect(InetSocketAddress("127.0.0.1", node.localPort), 5000)
        client.soTimeout = 5000
        val peer = node.accept()
        thread { peer.use { it.getInputStream().copyTo(it.getOutputStream()) } }
        val reader = client.getInputStream().bufferedReader()
        if (header != null) assertEquals(header, reader.readLine())
        repeat(20) {
            client.getOutputStream().write("echo $it\n".toByteArray())
            assertEquals("echo $it", reader.readLine())
        }
    }

    @Test
    fun javaProxyCarriesConnect() {
        val proxy = JavaSocks5Proxy(port)
        assertTrue(proxy.start())
        connect()
        proxy.stop()
    }

    @Test
    fun ssrProxyServerCarriesConnectAndReportsFailure() {
        val proxy = SSRProxyServer(port, config)
        assertTrue(proxy.start())
        connect("127.0.0.1:${node.localPort}")
        node.close()
        assertFailure()
        proxy.stop()
    }

    @Test
    fun simulatedProxyCarriesConnectAndReportsFailure() {
        val proxy = SSRSimulatedSocks5Proxy(port, config)
        assertTrue(proxy.start())
        connect()
        node.close()
        assertFailure()
        proxy.stop()
    }

    private fun boundTo(relay: Any) =
        (relay.javaClass.getDeclaredField("serverSocket").apply { isAccessible = true }.get(relay) as ServerSocket).inetAddress

    /** The SSR relays listen on the loopback address only, so no other host can use them. */
    @Test
    fun ssrRelaysListenOnLoopbackOnly() {
        val server = SSRProxyServer(port, config)
        assertTrue(server.start())
        assertTrue(boundTo(server).isLoopbackAddress)
        server.stop()
        // A free port of its own: the first relay's accept thread may still hold the one it has just closed.
        val simulated = SSRSimulatedSocks5Proxy(ServerSocket(0).use { it.localPort }, config)
        assertTrue(simulated.start())
        assertTrue(boundTo(simulated).isLoopbackAddress)
        simulated.stop()
    }

    private fun assertFailure() {
        val error = runCatching { connect() }.exceptionOrNull()
        assertTrue("$error", error is SocketException && error.message!!.contains("failure"))
    }
}
