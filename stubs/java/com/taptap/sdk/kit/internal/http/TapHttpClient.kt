// Stand-in for the TapTap kit library (outside code that can't be had): a small JSON-over-HTTP client.
package com.taptap.sdk.kit.internal.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** [baseUrl] is read at each request, so it can be a setting that changes after start; [headers] go on every request. */
class TapHttpClient(private val baseUrl: () -> String?, private val headers: () -> Map<String, String> = { emptyMap() }) {
    fun get(path: String) = TapHttpRequest("GET", baseUrl, path).apply { this.headers.putAll(headers()) }

    fun postJson(path: String) = TapHttpRequest("POST", baseUrl, path).apply { this.headers.putAll(headers()) }
}

/** Retries of network failures: [maxRetries] more tries, waiting [initialDelayMs] doubled each time. */
class TapHttpBackoff(val maxRetries: Int = 2, private val initialDelayMs: Long = 200L) {
    fun delayFor(attempt: Int): Long = initialDelayMs shl attempt
}

class TapHttpRequest(val method: String, private val baseUrl: () -> String?, val path: String) {
    val headers = linkedMapOf<String, String>()
    val query = linkedMapOf<String, String>()
    var body: JSONObject? = null
        private set
    val backoffHandler = TapHttpBackoff()

    fun addHeader(name: String, value: String) = apply { headers[name] = value }

    fun addQuery(name: String, value: String) = apply { query[name] = value }

    fun addBody(body: JSONObject) = apply { this.body = body }

    /** Sends the request; returns the status code and the body, or throws IOException. */
    fun execute(): Pair<Int, String> {
        val base = baseUrl() ?: throw IOException("server base URL is not set")
        val queryString = query.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        val url = base.trimEnd('/') + path + if (queryString.isEmpty()) "" else "?$queryString"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return code to (stream?.use { it.readBytes().decodeToString() } ?: "")
        } finally {
            connection.disconnect()
        }
    }
}
