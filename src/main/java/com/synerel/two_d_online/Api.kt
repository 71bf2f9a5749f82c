/*
 * Runs every backend request. call builds the URL from backendUrl, the path and the form-encoded
 * query, then sends it on a fresh single-thread executor. It parses the whole reply body as one
 * JSON object and posts the result back through a main-looper Handler. Any exception along the
 * way, whether connecting, writing, reading or parsing, becomes a null result, so callers treat
 * null as a network failure.
 */
package com.synerel.two_d_online

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

// The backend's base URL: the system property backend.url when set, else the address the code names
fun backendUrl(default: String = "https://lottery-api.example/backend/"): String =
    System.getProperty("backend.url") ?: default

object Api {
    // Calls the backend off the main thread (a form POST when postData is given, else GET)
    // and hands the reply, or null when the call failed, to onResult on the main thread.
    fun call(path: String, query: Map<String, Any?> = emptyMap(), postData: Map<String, Any?>? = null, onResult: (JSONObject?) -> Unit) {
        // The Handler is bound to the main looper, so onResult always runs on the UI thread,
        // whichever thread made the call.
        val handler = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val json = try {
                val queryString = encode(query)
                // With an empty query no "?" is added, so the URL is just base plus path.
                val url = URL(backendUrl() + path + if (queryString.isEmpty()) "" else "?$queryString")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                if (postData != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(encode(postData).toByteArray()) }
                }
                // Reading inputStream throws for HTTP error statuses, so those replies also end as
                // null rather than as an error body.
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            handler.post { onResult(json) }
        }
        // shutdown lets the one queued task finish and then ends the thread, so no idle thread
        // outlives a call.
        executor.shutdown()
    }

    /**
     * Null values are dropped, and only values are URL-encoded while keys go in as written;
     * mapOf("a" to 1, "b" to null, "c" to "x y") gives a=1&c=x+y.
     */
    private fun encode(params: Map<String, Any?>) = params.filterValues { it != null }.entries
        .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
}
