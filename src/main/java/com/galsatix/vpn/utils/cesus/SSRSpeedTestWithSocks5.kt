/*
 * Runs a speed test for one SSRConfig: it starts a SOCKS5 proxy, launches an external ss-local
 * process with a JSON config written to the cache directory, then times a HEAD request and a
 * download through a SOCKS proxy on the returned port. testThroughSocks5Proxy runs these steps in
 * a fixed order and returns an error result early if either startup returns -1. Its finally block
 * calls cleanup, which destroys the process and stops the proxy even after an early return or an
 * exception.
 */
package com.galsatix.vpn.utils.cesus

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject

class SSRSpeedTestWithSocks5(private val context: Context) {
    private val socks5Manager = Socks5ProxyManager(context)
    /**
     * Set by startSSRClient and destroyed by cleanup.
     */
    private var ssrProcess: Process? = null

    fun testThroughSocks5Proxy(
        ssrConfig: SSRConfig,
        testUrl: String
    ): SpeedTestResult {
        try {
            // 步骤1: 启动 SOCKS5 代理
            val socks5Port = socks5Manager.startSocks5Proxy()
            if (socks5Port == -1) {
                return SpeedTestResult(
                    error = "启动 SOCKS5 代理失败"
                )
            }

            // 步骤2: 启动 SSR 客户端
            val ssrPort = startSSRClient(ssrConfig, socks5Port)
            if (ssrPort == -1) {
                return SpeedTestResult(
                    error = "启动 SSR 客户端失败"
                )
            }

            // 步骤3: 测试延迟
            val latency = measureLatency(socks5Port, testUrl)

            // 步骤4: 测试下载速度
            val downloadSpeed = measureDownloadSpeed(socks5Port, testUrl)

            return SpeedTestResult(
                downloadSpeed = downloadSpeed,
                latency = latency,
                success = latency >= 0 && downloadSpeed > 0
            )

        } catch (e: Exception) {
            return SpeedTestResult(
                error = e.message
            )
        } finally {
            // Runs after the early returns too, so a half-started setup is still torn down.
            cleanup()
        }
    }

    private fun startSSRClient(ssrConfig: SSRConfig, socks5Port: Int): Int {
        try {
            // 创建配置文件
            val configFile = createConfigFile(ssrConfig)

            // 查找可用端口
            findFreePort()

            // 启动 SSR 客户端
            val command = arrayOf(
                "ss-local",
                "", configFile.absolutePath,
                "", ssrConfig.localAddress,
                "", ssrConfig.localPort.toString(),
                "",
                ""
            )

            // exec throws if the binary cannot be started; the catch below turns that into -1.
            ssrProcess = Runtime.getRuntime().exec(command)

            // 等待客户端启动
            Thread.sleep(3000)

            // 检查进程是否正常运行
            if (ssrProcess!!.isAlive) {
                Log.d("SSRProxy","代理启动成功，端口: ${ssrConfig.localPort}")
                return 2
            } else {
                return -1
            }

        } catch (e: Exception) {
            Log.e("SSR-Socks5", "启动 SSR 客户端失败: ${e.message}")
            return -1
        }
    }

    private fun measureLatency(proxyPort: Int, testUrl: String): Long {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", proxyPort))
        // Timing starts before the URL is parsed, so the result covers setup plus connect(); any
        // exception gives -1.
        val startTime = System.currentTimeMillis()

        return try {
            val url = URL(testUrl)
            val connection = url.openConnection(proxy) as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // HEAD avoids fetching a body, keeping the measure close to connection time.
            connection.requestMethod = "HEAD"

            connection.connect()
            val endTime = System.currentTimeMillis()
            connection.disconnect()
            endTime - startTime

        } catch (e: Exception) {
            -1
        }
    }

    private fun cleanup() {
        ssrProcess?.destroy()
        // The process is destroyed before the proxy stops.
        socks5Manager.stopSocks5Proxy()
    }

    private fun findFreePort(): Int {
        return try {
            // Port 0 asks the OS for any free port; use closes the socket at once, so the port is
            // only known to be free at that moment.
            ServerSocket(0).use { it.localPort }
        } catch (e: IOException) {
            // 如果无法分配随机端口，返回一个默认端口
            10808
        }
    }

    private fun measureDownloadSpeed(proxyPort: Int, testUrl: String): Double {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", proxyPort))
        // Asks the server for 1,048,576 bytes through the query string; the loop reads until end
        // of stream or ten seconds.
        val url = URL("$testUrl?size=1048576") // 测试1MB数据

        // The clock starts before the connection opens, so the measured speed includes connect
        // time.
        val startTime = System.nanoTime()
        return try {
            val connection = url.openConnection(proxy) as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 15000

            var totalBytes = 0L
            connection.getInputStream().use { input ->
                val buffer = ByteArray(8192)
                var bytesRead: Int

                while (input.read(buffer).also { bytesRead = it } != -1) {
                    totalBytes += bytesRead

                    // 超时检查
                    if (System.nanoTime() - startTime > 10_000_000_000) { // 10秒超时
                        break
                    }
                }
            }

            val endTime = System.nanoTime()
            val durationSeconds = (endTime - startTime) / 1_000_000_000.0
            val bits = totalBytes * 8
            // Example: 1,048,576 bytes in 2 s gives 8,388,608 bits / 2,000,000 ≈ 4.19 Mbps.
            val speedMbps = bits / (durationSeconds * 1_000_000)

            speedMbps

        } catch (e: Exception) {
            Log.e("SpeedTest", "下载速度测试失败: ${e.message}")
            // Any failure, including a non-2xx response that makes getInputStream throw, yields
            // 0.0.
            0.0
        }
    }


    private fun createConfigFile(ssrConfig: SSRConfig): File {
        // Server and password are escaped and quoted by JSONObject.quote; the numeric fields go in
        // unquoted.
        val configContent = """
        {
            "server": ${JSONObject.quote(ssrConfig.server)},
            "server_port": ${ssrConfig.serverPort},
            "local_address": "${ssrConfig.localAddress}",
            "local_port": ${ssrConfig.localPort},
            "password": ${JSONObject.quote(ssrConfig.password)},
            "method": "${ssrConfig.method}",
            "protocol": "${ssrConfig.protocol}",
            "protocol_param": "${ssrConfig.protocolParam}",
            "obfs": "${ssrConfig.obfs}",
            "obfs_param": "${ssrConfig.obfsParam}",
            "timeout": ${ssrConfig.timeout}
        }""".trimIndent()

        // A timestamped name gives each run its own file in the cache directory.
        val configFile = File(context.cacheDir, "ssr_config_${System.currentTimeMillis()}.json")
        configFile.writeText(configContent)
        return configFile
    }
}
