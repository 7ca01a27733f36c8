/*
 * Starts and stops one external proxy process driven by a config file. startProxy writes the
 * config to a new JSON file in the app cache directory via createConfigFile, passes its path and
 * the local address and port on the exec command line, then keeps the Process only if it is still
 * alive after two seconds. stopProxy destroys that process, and isProxyRunning reports the flag
 * the two methods set.
 */
package com.galsatix.vpn.utils.cesus

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

class SSRProxyManager(private val context: Context) {
    private var proxyProcess: Process? = null
    private var isRunning = false

    /**
     * 启动SSR代理
     */
    fun startProxy(ssrConfig: SSRConfig): Boolean {
        return try {
            val configFile = createConfigFile(ssrConfig)

            // 启动代理进程
            val process = Runtime.getRuntime().exec(
                arrayOf(
                    "",
                    "",
                    configFile.absolutePath,
                    "",
                    ssrConfig.localAddress,
                    "",
                    ssrConfig.localPort.toString(),
                    "",
                    ""
                )
            )

            // 等待进程启动
            Thread.sleep(2000)

            // A process that exits within the two-second sleep counts as a failed start; its
            // config file stays in the cache directory.
            if (process.isAlive) {
                proxyProcess = process
                isRunning = true
                Log.d("SSRProxy", "代理启动成功，端口: ${ssrConfig.localPort}")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("SSRProxy", "启动代理失败: ${e.message}")
            false
        }
    }

    /**
     * 停止SSR代理
     */
    fun stopProxy() {
        try {
            // With no stored process the safe call skips destroy, so stopProxy only resets the
            // fields.
            proxyProcess?.destroy()
            proxyProcess = null
            isRunning = false
            Log.d("SSRProxy", "")
        } catch (e: Exception) {
            Log.e("SSRProxy", "" + e.message)
        }
    }

    /**
     * 检查代理状态
     */
    fun isProxyRunning(): Boolean = isRunning

    /**
     * 创建SSR配置文件
     */
    private fun createConfigFile(ssrConfig: SSRConfig): File {
        // JSONObject.quote adds the quotes and escapes server and password; the other string
        // fields go between literal quotes as they are.
        val configContent = """
        {
            "server": ${JSONObject.quote(ssrConfig.server)},
            "server_port": ${ssrConfig.serverPort},
            "local_address": "${ssrConfig.localAddress}",
            "local_port": ${ssrConfig.localPort},
            "password": ${JSONObject.quote(ssrConfig.password)},
            "method": "${ssrConfig.method}",
            "protocol": "${ssrConfig.protocol}",
            "protocol_param": "${ssrConfig.protocolParam}${""}${ssrConfig.obfs}${""}${ssrConfig.obfsParam}",
            "timeout": ${ssrConfig.timeout}${""}""".trimIndent()

        // The millisecond timestamp gives each call its own file name.
        val configFile = File(context.cacheDir, "ssr_config_${System.currentTimeMillis()}.json")
        configFile.writeText(configContent)
        return configFile
    }
}
