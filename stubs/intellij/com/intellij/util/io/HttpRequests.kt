// Stand-in for the IntelliJ Platform API (not the IDE's code): a real HTTP(S) request built
// step by step and run over HttpURLConnection.
package com.intellij.util.io

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection
import java.nio.charset.Charset

object HttpRequests {
    @JvmStatic fun request(url: String): RequestBuilder = RequestBuilder(url)

    fun interface ConnectionTuner { fun tune(connection: URLConnection) }
    fun interface RequestProcessor<T> { fun process(request: Request): T }

    interface Request {
        val url: String
        val connection: URLConnection
        /** The whole response body, decoded with the charset the response names (UTF-8 if none). */
        fun readString(): String
    }

    class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)

    class RequestBuilder internal constructor(private val url: String) {
        private var connectTimeout = 10_000
        private var readTimeout = 60_000
        private var tuner: ConnectionTuner? = null

        fun connectTimeout(ms: Int) = apply { connectTimeout = ms }
        fun readTimeout(ms: Int) = apply { readTimeout = ms }
        fun tuner(tuner: ConnectionTuner?) = apply { this.tuner = tuner }

        /** Opens the connection (an error status throws [HttpStatusException]) and hands it to [processor]. */
        fun <T> connect(processor: RequestProcessor<T>): T {
            // The connection is opened without the IDE's proxy settings, unlike IntelliJ's
            // HttpRequests, which applies them.
            val conn = try { URI(url).toURL().openConnection() } catch (e: IllegalArgumentException) { throw IOException("Invalid URL: $url", e) }
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            tuner?.tune(conn)
            try {
                if (conn is HttpURLConnection) {
                    val code = conn.responseCode
                    if (code >= 400) throw HttpStatusException("Request failed with status code $code (${conn.responseMessage.orEmpty()}): $url", code, url)
                }
                return processor.process(RequestImpl(url, conn))
            } finally {
                (conn as? HttpURLConnection)?.disconnect()
            }
        }

        fun readString(): String = connect { it.readString() }
    }

    private class RequestImpl(override val url: String, override val connection: URLConnection) : Request {
        override fun readString(): String {
            val charset = Regex("charset=([^;\\s]+)", RegexOption.IGNORE_CASE).find(connection.contentType.orEmpty())
                ?.groupValues?.get(1)?.trim('"')?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
            return connection.getInputStream().use { it.readBytes().toString(charset) }
        }
    }
}
