/*
 * Runs a minimal SOCKS5 server bound to the loopback address. start() opens the listening socket
 * and an accept thread that gives each client a ClientHandler on its own thread, while stop()
 * closes the socket and interrupts the recorded handler threads. A handler answers "no
 * authentication" to any version-5 greeting and reads one request. For CONNECT, it opens a socket
 * to the target, sends a success reply, and then joins the two sockets with two copy threads. The
 * isRunning flag, serverSocket and clientThreads are shared between the caller and the accept
 * thread, and clientThreads is guarded by its own monitor.
 */
package com.galsatix.vpn.utils.cesus

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class JavaSocks5Proxy(private val port: Int) {
    private var serverSocket: ServerSocket? = null
    private var isRunning = false
    /**
     * Handler threads, pruned of finished ones on each accept; the tunnel copy threads that
     * handlers start are not added here.
     */
    private val clientThreads: MutableList<Thread> = ArrayList()
    fun start(): Boolean {
        try {

            // Backlog 50 and loopback only, so only processes on this device can connect; a port
            // already in use throws here and start() returns false.
            serverSocket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            isRunning = true

            // accept() blocks until a client arrives or the server socket is closed; the loop
            // re-reads serverSocket on each pass.
            Thread {
                while (isRunning) {
                    try {
                        val clientSocket: Socket? = serverSocket?.accept()
                        if (clientSocket != null) {
                            val clientHandler = Thread(ClientHandler(clientSocket))
                            synchronized(clientThreads) {
                                // Pruning dead threads on each accept keeps the list from growing
                                // with every past connection.
                                clientThreads.removeAll { !it.isAlive }
                                clientThreads.add(clientHandler)
                            }
                            clientHandler.start()
                        }

                    } catch (e: IOException) {
                        // After stop() closes the socket, accept() throws; the flag check keeps
                        // that expected exception out of the log.
                        if (isRunning) {
                            Log.e("Socks5", "" + e.message)
                        }
                    }
                }
            }.start()

            Log.d("Socks5", "SOCKS5 代理服务器启动成功，端口: $port")
            return true

        } catch (e: Exception) {
            Log.e("Socks5", "启动 SOCKS5 服务器失败: " + e.message)
            return false
        }
    }

    fun stop() {
        // The flag is cleared before the socket is closed, so the accept loop sees the resulting
        // exception as a shutdown and exits instead of looping again.
        isRunning = false
        try {
            serverSocket?.close()
            // 中断所有客户端线程
            synchronized(clientThreads) {
                for (thread in clientThreads) {
                    thread.interrupt()
                }
                clientThreads.clear()
            }
            Log.d("Socks5", "SOCKS5 代理服务器已停止")
        } catch (e: Exception) {
            Log.e("Socks5", "" + e.message)
        }
    }

    /**
     * Carries out the SOCKS5 exchange for one accepted socket and owns that socket until a tunnel
     * takes it over.
     */
    private class ClientHandler(private val clientSocket: Socket) : Runnable {
        // Set once a tunnel takes the client; its threads close it then.
        private var tunneled = false

        override fun run() {
            try {
                handleClientConnection()
            } catch (e: Exception) {
                Log.e("Socks5", "" + e.message)
            } finally {
                try {
                    // Without the tunneled check, returning from a successful CONNECT would close
                    // the socket that the copy threads are still using.
                    if (!tunneled) clientSocket.close()
                } catch (e: IOException) {
                    // 忽略关闭异常
                }
            }
        }

        private fun handleClientConnection() {
            val inputStream = clientSocket.getInputStream()
            val outputStream = clientSocket.getOutputStream()

            // 步骤 1: 认证协商
            val greeting = ByteArray(256)
            // A single read takes the greeting: byte 0 is the version, byte 1 the method count,
            // then the methods, so 3 bytes is the shortest greeting that offers one method.
            var bytesRead = inputStream.read(greeting)
            if (bytesRead < 3) throw IOException("无效的握手数据")

            // 检查 SOCKS 版本
            if (greeting[0] != 0x05.toByte()) throw IOException("不支持的 SOCKS 版本")

            // Always selects method 0, no authentication, whatever methods the client offered.
            val authResponse = byteArrayOf(5, 0)
            outputStream.write(authResponse)
            outputStream.flush()

            // 步骤 2: 接收连接请求
            val request = ByteArray(256)
            // Request layout: byte 0 version, 1 command, 2 reserved, 3 address type, then the
            // address and a 2-byte port; fewer than 7 bytes is rejected.
            bytesRead = inputStream.read(request)
            if (bytesRead < 7) throw IOException("")

            val cmd = request[1]

            when (cmd) {
                0x01.toByte() ->  // CONNECT
                    handleConnectCommand(request, inputStream, outputStream)

                0x02.toByte() ->  // BIND
                    handleBindCommand(outputStream)

                0x03.toByte() ->  // UDP ASSOCIATE
                    handleUdpAssociate(outputStream)

                else -> throw IOException("不支持的命令")
            }

        }

        private fun handleConnectCommand(
            request: ByteArray,
            input: InputStream,
            output: OutputStream
        ) {
            // The address always starts at byte 4, and its length, and therefore the port's
            // offset, depends on atyp.
            val atyp = request[3]
            var remoteHost: String
            var remotePort: Int

            when (atyp) {
                0x01.toByte() -> {  // IPv4
                    remoteHost = InetAddress.getByAddress(request.copyOfRange(4, 8)).hostAddress
                    // The port is big-endian, e.g. bytes 0x1F and 0x90 give 0x1F shl 8 or 0x90 =
                    // 8080; masking with 0xFF keeps negative bytes from sign-extending.
                    remotePort = (request[8].toInt() and 0xFF shl 8) or (request[9].toInt() and 0xFF)
                }

                0x03.toByte() -> {  // 域名
                    // Byte 4 holds the name length n, the name fills bytes 5 to 4+n, and the port
                    // follows at 5+n and 6+n; for example, n = 11 puts the port at bytes 16 and
                    // 17.
                    val domainLength = request[4].toInt() and 0xFF
                    remoteHost = String(request.copyOfRange(5, 5 + domainLength), Charsets.UTF_8)
                    remotePort = (request[5 + domainLength].toInt() and 0xFF shl 8) or
                            (request[6 + domainLength].toInt() and 0xFF)
                }

                0x04.toByte() -> {  // IPv6
                    // Sixteen address bytes at 4 to 19, with the port at bytes 20 and 21.
                    remoteHost = InetAddress.getByAddress(request.copyOfRange(4, 20)).hostAddress
                    remotePort = (request[20].toInt() and 0xFF shl 8) or (request[21].toInt() and 0xFF)
                }

                else -> throw IOException("不支持的地址类型")
            }

            Log.d("Socks5",remoteHost + ":" + remotePort)

            // 连接到目标服务器
            val targetSocket = Socket(remoteHost, remotePort)

            // 发送连接成功响应
            val localAddress = clientSocket.localAddress
            // The reply reports the local address and port of the client's own connection as the
            // bound address.
            val localPort = clientSocket.localPort
            val responseData = buildSuccessResponse(localAddress, localPort)
            // If the reply cannot be sent, the target socket is closed before rethrowing, because
            // no tunnel owns it yet.
            try {
                output.write(responseData)
                output.flush()
            } catch (e: IOException) {
                targetSocket.close()
                throw e
            }

            // 开始数据转发
            startTunnel(clientSocket, targetSocket)
        }

        /**
         * The reply is 10 bytes for an IPv4 address (4 header, 4 address, 2 port) and 22 for IPv6;
         * for example, port 1080 encodes as 0x04, 0x38.
         */
        private fun buildSuccessResponse(bindAddress: InetAddress, bindPort: Int): ByteArray {
            return byteArrayOf(
                // 版本 (1 byte)
                0x05,
                // 响应码 (1 byte) - 0x00 表示成功
                0x00,
                // 保留字段 (1 byte)
                0x00,
                // 地址类型 (1 byte) - IPv4 或 IPv6
                if (bindAddress.address.size == 4) 0x01 else 0x04,
                // IP 地址
                *bindAddress.address,
                // 端口 (2 bytes)
                (bindPort shr 8).toByte(),
                (bindPort and 0xFF).toByte()
            )
        }

        private fun handleBindCommand(output: OutputStream) {
            // 简化实现：BIND 命令通常需要更复杂的处理
            output.write(byteArrayOf())
            output.flush()
        }

        private fun handleUdpAssociate(output: OutputStream) {
            // 简化实现：UDP ASSOCIATE 命令
            output.write(byteArrayOf())
            output.flush()
        }

        /**
         * Each direction copies on its own thread until end of stream or an error. When one
         * direction ends, it closes the socket it writes to, which makes the other direction's
         * blocked read fail so that it ends too.
         */
        private fun startTunnel(clientSocket: Socket, targetSocket: Socket) {
            // Set before the copy threads start, so the finally block in run() leaves the client
            // socket for them to close.
            tunneled = true
            // 转发客户端到目标
            Thread(object : Runnable {
                override fun run() {
                    try {
                        val input = clientSocket.getInputStream()
                        val output = targetSocket.getOutputStream()
                        input.copyTo(output)
                    } catch (e: IOException) {
                        // 连接关闭
                    } finally {
                        try {
                            targetSocket.close()
                        } catch (e: IOException) {
                        }
                    }
                }
            }
            ).start()

            // 转发目标到客户端
            Thread(object : Runnable {
                override fun run() {
                    try {
                        val input = targetSocket.getInputStream()
                        val output = clientSocket.getOutputStream()
                        input.copyTo(output)
                    } catch (e: IOException) {
                        // 连接关闭
                    } finally {
                        try {
                            clientSocket.close()
                        } catch (e: IOException) {
                        }
                    }
                }
            }).start()
        }
    }
}
