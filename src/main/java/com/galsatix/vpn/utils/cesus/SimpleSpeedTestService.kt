/*
 * Times a TCP connect to a node's server and port twice: once directly, then through a SOCKS5
 * proxy that Socks5ProxyManager starts on a free local port. The proxy is stopped in the finally
 * block whatever the outcome. connectTime gives whole milliseconds or -1. testNodeSpeed clamps the
 * direct value to at least 0 before storing it as jitter.
 */
package com.galsatix.vpn.utils.cesus

import android.content.Context
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

/**
 * 节点测速：jitter 为直连节点的 TCP 连接耗时（失败为 0），latency 为经本地 SOCKS5 代理连接节点的耗时（失败为 -1）
 */
class SimpleSpeedTestService(private val context: Context) {

    fun testNodeSpeed(ssrConfig: SSRConfig): SpeedTestResult {
        val direct = connectTime(null, ssrConfig)
        val socks5Manager = Socks5ProxyManager(context)
        val port = socks5Manager.startSocks5Proxy()
        // When the proxy does not start, only the direct time and an error are returned; latency
        // keeps its default of -1 and success stays false.
        if (port == -1) {
            return SpeedTestResult(jitter = maxOf(direct, 0), error = "启动 SOCKS5 代理失败")
        }
        try {
            val latency = connectTime(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)), ssrConfig
            )
            return SpeedTestResult(latency = latency, jitter = maxOf(direct, 0), success = latency > 0)
        } finally {
            socks5Manager.stopSocks5Proxy()
        }
    }

    /**
     * 连接耗时（毫秒，向上取整，至少 1），失败返回 -1
     */
    private fun connectTime(proxy: Proxy?, ssrConfig: SSRConfig): Long {
        return try {
            val start = System.nanoTime()
            (if (proxy == null) Socket() else Socket(proxy)).use {
                it.connect(InetSocketAddress(ssrConfig.server, ssrConfig.serverPort), TIMEOUT)
            }
            // Rounds up: 2.3 ms elapsed gives (2_300_000 + 999_999) / 1_000_000 = 3, and a zero
            // elapsed time still gives 1, so a successful connect is never 0.
            maxOf((System.nanoTime() - start + 999_999) / 1_000_000, 1)
        } catch (e: Exception) {
            -1
        }
    }

    companion object {
        /**
         * Connect timeout in milliseconds per attempt; a node that does not answer within it
         * counts as failed.
         */
        private const val TIMEOUT = 3000
    }
}
