/*
 * Times one HTTP HEAD request with HttpURLConnection and returns the elapsed milliseconds, or -1
 * on any failure; measureHttpPing builds the URL from a host, port and scheme.
 */
package com.galsatix.vpn.utils

import java.net.HttpURLConnection
import java.net.URL

class NetworkSpeedTest {

    fun httpPingWithURLConnection(urlString: String, timeoutMs: Int = 5000): Long {
        var result: Long = -1
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = "HEAD"
            connection.useCaches = false
            connection.instanceFollowRedirects = false

            // The clock starts before connect(), so the result covers connection setup (and TLS
            // for https) plus the wait for the status line that responseCode reads.
            val start = System.currentTimeMillis()
            connection.connect()
            val responseCode = connection.responseCode

            // Redirects are not followed, so a 3xx status counts as success; any other status is
            // thrown and, like every exception here, becomes -1.
            if (responseCode in 200..399) {
                result = System.currentTimeMillis() - start
            } else {
                throw Exception("HTTP error: $responseCode")
            }
        } catch (e: Exception) {
            result = -1
        } finally {
            connection?.disconnect()
        }
        return result
    }

    fun measureHttpPing(host: String, port: Int, useHttps: Boolean = false): Long {
        return httpPingWithURLConnection("${if (useHttps) "https" else "http"}://$host:$port")
    }
}
