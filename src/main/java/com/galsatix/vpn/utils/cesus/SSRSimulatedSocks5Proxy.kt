/*
 * Runs a loopback-only SOCKS5 listener that hands each accepted client to its own handler thread,
 * answers the greeting with "no authentication", reads a CONNECT request, opens a plain TCP socket
 * to the configured server and then copies bytes both ways unchanged. The target address from the
 * request is parsed and logged. start binds the socket and spawns an accept loop that runs while
 * isRunning is true. stop clears that flag and then closes the socket, so the blocked accept
 * throws and the loop ends. Each handler owns its client socket until a tunnel starts; after that
 * the two relay threads close the sockets.
 */
package com.galsatix.vpn.utils.cesus

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

// 模拟 SSR 的本地 SOCKS5 代理服务
class SSRSimulatedSocks5Proxy(private val port: Int, private val ssrConfig: SSRConfig) {
    private var serverSocket: ServerSocket? = null
    /**
     * Loop condition for the accept thread; stop clears it before closing the socket so the
     * resulting IOException is not logged.
     */
    private var isRunning = false
    /**
     * Guarded by synchronized in both the accept loop and stop; it holds handler threads only,
     * never the relay threads started by startTunneling.
     */
    private val clientThreads = mutableListOf<Thread>()

    fun start(): Boolean {
        return try {
            // Backlog 50, bound to loopback so only local apps can connect; a port already in use
            // throws here and start returns false.
            serverSocket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            isRunning = true

            // 在新线程中运行代理服务
            Thread {
                while (isRunning) {
                    try {
                        val clientSocket = serverSocket?.accept()
                        clientSocket?.let {
                            val clientThread = Thread(SSRClientHandler(it, ssrConfig))
                            synchronized(clientThreads) {
                                // Finished threads are pruned before each add, so the list grows
                                // only with live handlers.
                                clientThreads.removeAll { thread -> !thread.isAlive }
                                clientThreads.add(clientThread)
                            }
                            clientThread.start()
                        }
                    } catch (e: IOException) {
                        if (isRunning) {
                            Log.e("SSRSocks5", "", e)
                        }
                    }
                }
            }.start()

            Log.d("SSRSocks5", "SSR模拟代理启动成功，端口: $port")
            // True means only that the socket is bound; accepting happens later on the background
            // thread.
            true
        } catch (e: Exception) {
            Log.e("SSRSocks5", "", e)
            false
        }
    }

    fun stop() {
        isRunning = false
        serverSocket?.close()
        synchronized(clientThreads) {
            clientThreads.forEach { it.interrupt() }
            clientThreads.clear()
        }
    }
    private class SSRClientHandler(
        private val clientSocket: Socket,
        private val ssrConfig: SSRConfig
    ) : Runnable {
        // Set once a tunnel takes the client; its threads close it then.
        private var tunneled = false

        override fun run() {
            try {
                handleClientConnection()
            } catch (e: Exception) {
                Log.e("SSRSocks5", "", e)
            } finally {
                // Once tunneled is set, the relay threads own the socket, and closing it here
                // would cut the tunnel.
                if (!tunneled) clientSocket.close()
            }
        }

        private fun handleClientConnection() {
            val clientInput = clientSocket.getInputStream()
            val clientOutput = clientSocket.getOutputStream()

            // 第一步：SOCKS5握手
            performHandshake(clientInput, clientOutput)

            // 第二步：接收连接请求
            val request = ByteArray(256)
            // One read of up to 256 bytes is taken as the whole request; byte 1 is the command.
            // Any other command returns without a reply, and run's finally closes the socket.
            val bytesRead = clientInput.read(request)

            if (bytesRead >= 7 && request[1] == 0x01.toByte()) { // CONNECT命令
                handleConnectCommand(request, clientInput, clientOutput)
            }
        }

        private fun performHandshake(input: InputStream, output: OutputStream) {
            // 读取客户端的握手请求
            input.read(ByteArray(256))

            // Version 5, method 0 (no authentication), sent whatever methods the client offered.
            output.write(byteArrayOf(5, 0))
            output.flush()
        }

        private fun handleConnectCommand(request: ByteArray, input: InputStream, output: OutputStream) {
            // Byte 3 of the request is the address type; an unknown type throws, and the client is
            // closed with no reply.
            val (targetHost, targetPort) = parseTargetAddress(request, request[3])
            Log.d("SSRSocks5", "$targetHost:$targetPort")
            Log.d("SSRSocks5", "${ssrConfig.server}:${ssrConfig.serverPort}")

            var ssrSocket: Socket? = null
            try {
                // 连接到SSR服务器
                ssrSocket = Socket(ssrConfig.server, ssrConfig.serverPort)

                // 发送成功响应给客户端
                val localAddr = clientSocket.getLocalAddress()
                val localPort = clientSocket.localPort
                // The reply's bound address is this socket's local end, i.e. a loopback address.
                sendSuccessResponse(output, localAddr, localPort)

                // 开始双向数据转发
                startTunneling(clientSocket, ssrSocket, targetHost, targetPort)

            } catch (e: Exception) {
                Log.e("SSRSocks5", "", e)
                // On any failure the server socket is closed and the client gets a failure reply;
                // run then closes the client socket.
                ssrSocket?.close()
                sendFailureResponse(output)
            }
        }

        private fun parseTargetAddress(request: ByteArray, addressType: Byte): Pair<String, Int> {
            return when (addressType) {
                0x01.toByte() -> { // IPv4
                    val ip = InetAddress.getByAddress(request.copyOfRange(4, 8)).hostAddress
                    // Big-endian port from bytes 8 and 9, e.g. 0x1F,0x90 gives 31*256+144 = 8080.
                    val port = (request[8].toInt() and 0xFF) shl 8 or (request[9].toInt() and 0xFF)
                    Pair(ip, port)
                }
                0x03.toByte() -> { // 域名
                    val length = request[4].toInt() and 0xFF
                    // Example: length 11 takes bytes 5..15 as the name and bytes 16 and 17 as the
                    // port; decoding uses the platform default charset.
                    val domain = String(request.copyOfRange(5, 5 + length))
                    val port = (request[5 + length].toInt() and 0xFF) shl 8 or
                            (request[6 + length].toInt() and 0xFF)
                    Pair(domain, port)
                }
                else -> {
                    throw IOException("不支持的地址类型")
                }
            }

        }

        private fun sendSuccessResponse(output: OutputStream, bindAddr: InetAddress, bindPort: Int) {
            val addressBytes = bindAddr.address
            val response = byteArrayOf(
                0x05, 0x00, 0x00, if (addressBytes.size == 4) 0x01 else 0x04, // SOCKS5, 成功, RESERVED, IPv4 或 IPv6
                *addressBytes,
                (bindPort shr 8).toByte(),
                (bindPort and 0xFF).toByte()
            )
            output.write(response)
            output.flush()
        }

        private fun sendFailureResponse(output: OutputStream) {
            // Reply code 1 (general failure) with IPv4 type and zeroed address and port.
            output.write(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0))
            output.flush()
        }

        private fun startTunneling(clientSocket: Socket, ssrSocket: Socket, targetHost: String, targetPort: Int) {
            // Set before the threads start so run's finally leaves the client socket open.
            tunneled = true
            // 客户端 -> SSR -> 目标服务器
            Thread {
                try {
                    val clientInput = clientSocket.getInputStream()
                    val ssrOutput = ssrSocket.getOutputStream()
                    // 这里应该通过SSR协议加密数据
                    clientInput.copyTo(ssrOutput)
                } catch (e: IOException) {
                    // 连接关闭
                } finally {
                    // Closing the server socket ends the opposite thread's read, which then closes
                    // the client socket, so either side ending tears down both.
                    ssrSocket.close()
                }
            }.start()

            // 目标服务器 -> SSR -> 客户端
            Thread {
                try {
                    val ssrInput = ssrSocket.getInputStream()
                    val clientOutput = clientSocket.getOutputStream()
                    // 这里应该通过SSR协议解密数据
                    ssrInput.copyTo(clientOutput)
                } catch (e: IOException) {
                    // 连接关闭
                } finally {
                    clientSocket.close()
                }
            }.start()
        }
    }
}
