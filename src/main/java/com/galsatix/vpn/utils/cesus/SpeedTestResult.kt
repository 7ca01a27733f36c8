package com.galsatix.vpn.utils.cesus

/**
 * 节点测速结果：latency 为经本地 SOCKS5 代理的连接耗时，jitter 为节点直连耗时（毫秒）
 */
data class SpeedTestResult(
    val downloadSpeed: Double = 0.0,
    val latency: Long = -1,
    val jitter: Long = 0,
    val success: Boolean = false,
    val error: String? = null
)
