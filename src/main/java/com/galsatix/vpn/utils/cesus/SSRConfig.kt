package com.galsatix.vpn.utils.cesus

/**
 * SSR配置类
 */
data class SSRConfig(
    val server: String,           // 服务器地址
    val serverPort: Int,          // 服务器端口
    val password: String,         // 密码
    val method: String = "",      // 加密方法
    val protocol: String = "origin", // 协议插件
    val obfs: String = "plain",   // 混淆插件
    val obfsParam: String = "",   // 混淆参数
    val protocolParam: String = "", // 协议参数
    val timeout: Int = 60,        // 超时时间
    val localAddress: String = "", // 本地监听地址
    val localPort: Int = 1080     // 本地监听端口
)
