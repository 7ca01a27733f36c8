/*
 * Measures HTTP HEAD round-trip times through one shared OkHttp client and turns failures into
 * negative codes instead of throwing. batchTest runs its targets one after another over plain http
 * and keys each result by host:port.
 */
package com.galsatix.vpn.utils

import android.util.Log
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpSpeedTest {
    /**
     * Each of the connect, read and write phases is capped at 5 seconds; exceeding a limit
     * surfaces as SocketTimeoutException, which maps to -3.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    fun httpPingWithOkHttp(host: String, port: Int, useHttps: Boolean = false): Long {
        // Results: elapsed ms on success, -3 timeout, -4 ConnectException, -5 unresolved host, -6
        // SecurityException, and -1 for anything else, including a malformed URL or the
        // non-success status thrown below.
        return try {
            val url = "${if (useHttps) "https" else "http"}://$host:$port"

            val request = Request.Builder()
                .url(url)
                .head()
                .build()

            Log.d("OkHttpPing", "Pinging $url")

            val startTime = System.currentTimeMillis()
            // use closes the response on both paths; isSuccessful accepts only 2xx codes, and the
            // elapsed time includes connection setup plus the wait for the response headers.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val endTime = System.currentTimeMillis()
                    endTime - startTime
                } else {
                    throw Exception("HTTP error: ${response.code}")
                }
            }
        } catch (e: SocketTimeoutException) {
            -3
        } catch (e: ConnectException) {
            -4
        } catch (e: UnknownHostException) {
            -5
        } catch (e: SecurityException) {
            -6
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Calls run sequentially on the caller's thread, so a long list can take several timeouts in
     * total; a repeated host:port pair keeps only its last result.
     */
    fun batchTest(targets: List<Pair<String, Int>>): Map<String, Long> {
        return targets.associate { (host, port) ->
            val pingTime = httpPingWithOkHttp(host, port, false)
            "$host:$port" to pingTime
        }
    }
}
