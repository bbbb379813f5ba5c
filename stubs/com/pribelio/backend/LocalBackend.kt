// Stands in for the app's online back end (configuration, theme/music/sticker/font lists and their
// files), which can't be had: a small HTTP server (JDK only) on 127.0.0.1 that serves files from a
// folder. GET /<appId>/<suffix> answers <dataDir>/<suffix>; the app-id segment is ignored. In
// .json/.txt/.xml files every "{{base}}" is replaced with this server's base URL, so lists can give
// absolute download URLs without knowing the port.
package com.pribelio.backend

import com.base.codec.text.StringDecoder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class LocalBackend(dataDir: File) {
    private val root: File = dataDir.canonicalFile
    private var server: HttpServer? = null

    val port: Int
        get() = server?.address?.port ?: throw IllegalStateException("server not started")

    val baseUrl: String
        get() = "http://127.0.0.1:$port"

    /** The template ApiUrls fills with String.format(template, appId, urlSuffix). */
    val urlTemplate: String
        get() = "$baseUrl/%s/%s"

    /** Starts serving on a free port, on loopback only. */
    @Synchronized
    fun start(): LocalBackend {
        check(server == null) { "already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        // Daemon threads, so a server left running never keeps a test JVM alive.
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "local-backend").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Points the hidden template that ApiUrls holds (read by reflection, never decoded) at this
     * server through StringDecoder's setting.
     */
    fun pointApiUrls() {
        val apiUrls = Class.forName("com.pribelio.function.online.ApiUrls")
        val field = apiUrls.getDeclaredField("encodedUrlFormat")
        field.isAccessible = true
        System.setProperty(StringDecoder.settingKey(field.get(null) as String), urlTemplate)
    }

    private fun serve(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" && exchange.requestMethod != "HEAD") {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1)
            return
        }
        val file = resolve(exchange.requestURI.rawPath)
        if (file == null || !file.isFile) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
            return
        }
        val body = if (isText(file)) {
            file.readText().replace("{{base}}", baseUrl).toByteArray()
        } else {
            file.readBytes()
        }
        exchange.responseHeaders.add("Content-Type", contentType(file))
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.add("Content-Length", body.size.toString())
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1)
            return
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The file for /<appId>/<suffix>, or null when the path has no suffix or leaves the data folder. */
    private fun resolve(rawPath: String): File? {
        val segments = rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        if (segments.size < 2) return null
        val file = File(root, segments.drop(1).joinToString(File.separator)).canonicalFile
        return if (file.path.startsWith(root.path + File.separator)) file else null
    }

    private fun isText(file: File): Boolean = file.extension.lowercase() in TEXT_TYPES

    private fun contentType(file: File): String = when (file.extension.lowercase()) {
        "json" -> "application/json; charset=utf-8"
        "txt" -> "text/plain; charset=utf-8"
        "xml" -> "application/xml; charset=utf-8"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "ttf" -> "font/ttf"
        else -> "application/octet-stream"
    }

    companion object {
        private val TEXT_TYPES = setOf("json", "txt", "xml")
    }
}
