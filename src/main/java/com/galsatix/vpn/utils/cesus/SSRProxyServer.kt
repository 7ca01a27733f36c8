/*
 * Runs a local SOCKS5 listener on the loopback address and hands each accepted connection to its
 * own SSRProxyHandler thread. The handler answers the greeting with "no authentication" and reads
 * one CONNECT request. It then opens a TCP socket to the configured server, writes the target as a
 * "host:port" text line, replies success to the client and pumps bytes both ways on two more
 * threads. The isRunning flag set by start and cleared by stop ends the accept loop. stop also
 * closes the server socket so a blocked accept throws, then interrupts the recorded handler
 * threads.
 */
package com.galsatix.vpn.utils.cesus

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class SSRProxyServer(private val localPort: Int, private val ssrConfig: SSRConfig) {
    private var serverSocket: ServerSocket? = null
    private var isRunning = false
    private val clientThreads = mutableListOf<Thread>()

    fun start(): Boolean {
        return try {
            // The backlog is 50 pending connections, and binding to loopback keeps the port
            // reachable only from this device. A port already in use throws here, so start returns
            // false.
            serverSocket = ServerSocket(localPort, 50, InetAddress.getLoopbackAddress())
            isRunning = true

            // The accept loop runs on its own thread so start returns as soon as the socket is
            // bound.
            Thread {
                while (isRunning) {
                    try {
                        val clientSocket = serverSocket?.accept()
                        clientSocket?.let {
                            val clientThread = Thread(SSRProxyHandler(it, ssrConfig))
                            synchronized(clientThreads) {
                                // Finished handlers are pruned on each accept, so the list does
                                // not grow with closed connections. The list itself is the lock
                                // shared with stop.
                                clientThreads.removeAll { thread -> !thread.isAlive }
                                clientThreads.add(clientThread)
                            }
                            clientThread.start()
                        }
                    } catch (e: IOException) {
                        // After stop closes the socket, accept throws. This check keeps that
                        // expected exception out of the log.
                        if (isRunning) {
                            Log.e("SSRProxy", "", e)
                        }
                    }
                }
            }.start()

            Log.d("SSRProxy", "SSR代理启动成功，本地端口: $localPort" +
                    "" + "${ssrConfig.server}:${ssrConfig.serverPort}")
            true
        } catch (e: Exception) {
            Log.e("SSRProxy", "", e)
            false
        }
    }

    @Throws(IOException::class)
    fun stop() {
        // The flag is cleared before the socket is closed, so the loop sees false when accept
        // throws and exits without logging.
        isRunning = false
        serverSocket?.close()

        // 中断所有客户端处理线程
        synchronized(clientThreads) {
            // Only handler threads are recorded here; the forwarding threads a handler starts are
            // not in this list.
            clientThreads.forEach { it.interrupt() }
            clientThreads.clear()
        }

        Log.d("SSRProxy", "")
    }

    private class SSRProxyHandler(
        private val clientSocket: Socket,
        private val ssrConfig: SSRConfig
    ) : Runnable {
        // Set once a tunnel takes the client; its threads close it then.
        private var tunneled = false

        override fun run() {
            try {
                handleClientRequest()
            } catch (e: Exception) {
                Log.e("SSRProxy", "", e)
            } finally {
                try {
                    // The socket is closed here only when no tunnel took over. Otherwise the
                    // server-to-client forwarding thread closes it when its loop ends.
                    if (!tunneled) clientSocket.close()
                } catch (e: IOException) {
                    // 忽略关闭异常
                }
            }
        }

        @Throws(IOException::class)
        private fun handleClientRequest() {
            val inputStream = clientSocket.getInputStream()
            val outputStream = clientSocket.getOutputStream()

            // 1. 读取SOCKS5握手请求
            if (!performSocks5Handshake(inputStream, outputStream)) {
                return
            }

            // 2. 读取连接请求
            val requestBuffer = ByteArray(256)
            // One read is taken as the whole request. Seven bytes is the size of a domain request
            // with an empty name: 4 header bytes, 1 length byte and 2 port bytes.
            val requestLength = inputStream.read(requestBuffer)

            if (requestLength < 7) {
                Log.e("SSRProxy", "")
                return
            }

            // 3. 解析目标地址和端口
            val (targetHost, targetPort) = parseSocks5Request(requestBuffer, requestLength)
            if (targetHost.isEmpty()) {
                Log.e("SSRProxy", "解析目标地址失败")
                return
            }

            Log.d("SSRProxy", "" +
                    "$targetHost:$targetPort")

            // 4. 连接到SSR服务器并建立代理
            connectThroughSSR(targetHost, targetPort, inputStream, outputStream)
        }

        private fun performSocks5Handshake(input: InputStream, output: OutputStream): Boolean {
            return try {
                // 读取客户端问候
                val greeting = ByteArray(256)
                // The offered methods are not inspected. A read under 3 bytes (version, count, one
                // method) fails here, including -1 at end of stream.
                val greetingLength = input.read(greeting)

                if (greetingLength < 3 || greeting[0] != 0x05.toByte()) {
                    Log.e("SSRProxy", "不支持的SOCKS版本")
                    return false
                }

                // The reply is version 5 with method 0, no authentication, whatever the client
                // offered.
                output.write(byteArrayOf(5, 0))
                output.flush()
                true
            } catch (e: Exception) {
                Log.e("SSRProxy", "", e)
                false
            }
        }

        private fun parseSocks5Request(
            request: ByteArray,
            length: Int
        ): Pair<String, Int> {
            return try {
                // Only CONNECT (1) is accepted; any other command throws and yields the empty
                // pair.
                val command = request[1]
                if (command != 0x01.toByte()) {
                    throw IOException("不支持的SOCKS5命令: $command")
                }

                val addressType = request[3]
                // Byte 2 is the reserved field and is not checked, so the address starts at offset
                // 4.
                var offset = 4

                when (addressType) {
                    0x01.toByte() -> { // IPv4
                        val ipAddress = request.copyOfRange(offset, offset + 4)
                        val host = InetAddress.getByAddress(ipAddress).hostAddress
                        // The port is big-endian: bytes 0x1F 0x90 give (31 shl 8) or 144 = 8080.
                        // Masking with 0xFF stops a negative byte from sign-extending.
                        val port = ((request[offset + 4].toInt() and 0xFF) shl 8) or
                                (request[offset + 5].toInt() and 0xFF)
                        Pair(host, port)
                    }
                    0x03.toByte() -> { // 域名
                        // Example: a name length of 11 needs 4+1+11+2 = 18 bytes, so a read of 17
                        // throws.
                        val domainLength = request[offset].toInt() and 0xFF
                        if (offset + 1 + domainLength + 2 > length) {
                            throw IOException("域名长度超出数据范围")
                        }
                        val domain = String(request.copyOfRange(offset + 1, offset + 1 + domainLength), Charsets.UTF_8)
                        val port = ((request[offset + 1 + domainLength].toInt() and 0xFF) shl 8) or
                                (request[offset + 1 + domainLength + 1].toInt() and 0xFF)
                        Pair(domain, port)
                    }
                    0x04.toByte() -> { // IPv6
                        val ipAddress = request.copyOfRange(offset, offset + 16)
                        val host = InetAddress.getByAddress(ipAddress).hostAddress
                        val port = ((request[offset + 16].toInt() and 0xFF) shl 8) or
                                (request[offset + 17].toInt() and 0xFF)
                        Pair(host, port)
                    }
                    else -> throw IOException("不支持的地址类型: $addressType")
                }
            } catch (e: Exception) {
                Log.e("SSRProxy", "", e)
                // An empty host tells handleClientRequest to return. run then closes the client
                // socket with no SOCKS reply sent.
                Pair("", -1)
            }
        }

        private fun connectThroughSSR(
            targetHost: String,
            targetPort: Int,
            input: InputStream,
            output: OutputStream
        ) {
            var ssrSocket: Socket? = null
            try {
                // 连接到SSR服务器
                Log.d("SSRProxy", "" +
                        "${ssrConfig.server}:${ssrConfig.serverPort}")
                // The constructor blocks this handler thread until the connect succeeds or fails;
                // ssrConfig.timeout is not applied.
                ssrSocket = Socket(ssrConfig.server, ssrConfig.serverPort)

                // 执行SSR握手（简化版）
                performSimplifiedSSRHandshake(ssrSocket, targetHost, targetPort)

                // 发送SOCKS5成功响应
                sendSocks5SuccessResponse(output)

                // 开始数据转发
                startDataForwarding(clientSocket, ssrSocket)

            } catch (e: Exception) {
                Log.e("SSRProxy", "通过SSR连接失败", e)
                ssrSocket?.close()
                // Any failure before forwarding sends reply code 1. tunneled is still false, so
                // run closes the client socket afterwards.
                sendSocks5FailureResponse(output)
            }
        }

        private fun performSimplifiedSSRHandshake(
            ssrSocket: Socket,
            targetHost: String,
            targetPort: Int
        ) {
            // 简化版的SSR握手实现

            val ssrOutputStream = ssrSocket.getOutputStream()

            // 以明文发送目标地址信息
            val targetInfo = "$targetHost:$targetPort\n"
            // This line is the whole exchange with the server before client data. For example,
            // example.org port 443 goes out as the 16 bytes "example.org:443\n".
            ssrOutputStream.write(targetInfo.toByteArray(Charsets.UTF_8))
            ssrOutputStream.flush()

            Log.d("SSRProxy", "发送目标信息到SSR节点: $targetInfo")
        }

        private fun sendSocks5SuccessResponse(output: OutputStream) {
            try {
                val response = byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)
                output.write(response)
                output.flush()
                Log.d("SSRProxy", "发送SOCKS5成功响应")
            } catch (e: Exception) {
                Log.e("SSRProxy", "发送SOCKS5响应失败", e)
            }
        }

        private fun sendSocks5FailureResponse(output: OutputStream) {
            try {
                // Same 10-byte layout as the success reply, with status 1 in the second byte.
                val response = byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0)
                output.write(response)
                output.flush()
            } catch (e: Exception) {
                // 忽略发送错误
            }
        }

        private fun startDataForwarding(
            clientSocket: Socket,
            ssrSocket: Socket
        ) {
            // 启动双向数据转发线程
            tunneled = true

            // 客户端 -> SSR服务器
            Thread {
                try {
                    val clientIn = clientSocket.getInputStream()
                    val ssrOut = ssrSocket.getOutputStream()
                    val buffer = ByteArray(8192)
                    var bytesRead: Int

                    while (clientIn.read(buffer).also { bytesRead = it } != -1) {
                        val encryptedData = simulateSSREncryption(buffer, bytesRead)
                        ssrOut.write(encryptedData)
                        ssrOut.flush()
                    }
                } catch (e: Exception) {
                    Log.d("SSRProxy", "")
                } finally {
                    // Closing the server socket when the client side ends makes the other thread's
                    // read fail, and that thread then closes the client socket, so either side
                    // ending stops both loops.
                    try { ssrSocket.close() } catch (e: IOException) {}
                }
            }.start()

            // SSR服务器 -> 客户端
            Thread {
                try {
                    val ssrIn = ssrSocket.getInputStream()
                    val clientOut = clientSocket.getOutputStream()
                    val buffer = ByteArray(8192)
                    var bytesRead: Int

                    while (ssrIn.read(buffer).also { bytesRead = it } != -1) {
                        val decryptedData = simulateSSRDecryption(buffer, bytesRead)
                        // The copy holds exactly bytesRead bytes, so writing 0 until bytesRead
                        // sends all of it.
                        clientOut.write(decryptedData, 0, bytesRead)
                        clientOut.flush()
                    }
                } catch (e: Exception) {
                    Log.d("SSRProxy", "")
                } finally {
                    try { clientSocket.close() } catch (e: IOException) {}
                }
            }.start()
        }

        /**
         * Returns the first length bytes unchanged, so the server receives exactly what the client
         * sent.
         */
        private fun simulateSSREncryption(data: ByteArray, length: Int): ByteArray {
            // 模拟SSR加密
            // 这里只是返回原始数据
            return data.copyOf(length)
        }

        /**
         * Returns the first length bytes unchanged, so the client receives exactly what the server
         * sent.
         */
        private fun simulateSSRDecryption(data: ByteArray, length: Int): ByteArray {
            // 模拟SSR解密
            // 这里只是返回原始数据
            return data.copyOf(length)
        }
    }
}
