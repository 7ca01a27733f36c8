/*
 * Starts one JavaSocks5Proxy at a time, on a port found by briefly binding a ServerSocket to port
 * 0, and holds it in proxy until stopSocks5Proxy.
 */
package com.galsatix.vpn.utils.cesus

import android.content.Context
import java.net.ServerSocket

/**
 * 在本机回环地址上启动 SOCKS5 代理（JavaSocks5Proxy）
 */
class Socks5ProxyManager(private val context: Context) {
    private var proxy: JavaSocks5Proxy? = null

    /**
     * 返回代理端口，失败返回 -1
     */
    fun startSocks5Proxy(): Int {
        // Stops any proxy this manager started earlier, so a repeated start does not leave it
        // running.
        stopSocks5Proxy()
        val port = try {
            // The port is released when the socket closes, then handed to the proxy.
            ServerSocket(0).use { it.localPort }
        } catch (e: Exception) {
            return -1
        }
        val socks5 = JavaSocks5Proxy(port)
        if (!socks5.start()) return -1
        proxy = socks5
        return port
    }

    fun stopSocks5Proxy() {
        proxy?.stop()
        proxy = null
    }
}
