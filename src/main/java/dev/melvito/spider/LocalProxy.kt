package dev.melvito.spider

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets

/**
 * Small HTTP/1.1 proxy server. Requests to `/proxy?…` are turned into a params map (query
 * parameters, plus request headers for keys the query doesn't set) and passed to
 * `com.github.catvod.spider.Proxy.proxy(params)`, loaded from the first target class loader that
 * returns a usable result ([code, mime, body, headers?]). That result is written back as the
 * response.
 *
 * Body may be an InputStream, ByteArray, or anything else (toString()→UTF-8).
 */
class LocalProxy(private val targets: () -> List<ClassLoader>) {

    @Volatile
    var port: Int = -1
        private set

    // Cached pool of daemon threads: one for the accept loop plus one per open connection.
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "spider-proxy").apply { isDaemon = true }
    }

    /** Start the server once (no-op if already running). Picks a free port in [PORTS]. */
    fun start() {
        if (port > 0) return
        var server: ServerSocket? = null
        for (p in PORTS) {
            server = runCatching { ServerSocket(p, 32, InetAddress.getByName(BIND_HOST)) }.getOrNull()
            if (server != null) break
        }
        val s = server ?: return // every port taken; silently skip (best-effort)
        port = s.localPort
        pool.execute { acceptLoop(s) }
    }

    private fun acceptLoop(server: ServerSocket) {
        while (true) {
            val client = runCatching { server.accept() }.getOrNull() ?: return
            pool.execute { runCatching { serve(client) } }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun serve(socket: Socket) {
        socket.use { s ->
            s.soTimeout = 30_000
            val input = BufferedInputStream(s.getInputStream())
            val requestLine = readLine(input) ?: return
            // Collect the request headers; they fill in params the query string doesn't set.
            val requestHeaders = LinkedHashMap<String, String>()
            run {
                while (true) {
                    val h = readLine(input) ?: break
                    if (h.isEmpty()) break
                    val colon = h.indexOf(':')
                    if (colon > 0) {
                        requestHeaders[h.substring(0, colon).trim()] = h.substring(colon + 1).trim()
                    }
                }
            }
            val parts = requestLine.split(' ')
            val method = parts.getOrNull(0).orEmpty()
            val rawPath = parts.getOrNull(1).orEmpty()
            val out = s.getOutputStream()

            if (!rawPath.startsWith("/proxy")) {
                respond(out, 404, "text/plain", ByteArrayInputStream(ByteArray(0)), emptyMap(), method)
                return
            }

            val query = runCatching {
                rawPath.substringAfter('?', "").split('&')
                    .filter { it.isNotEmpty() }
                    .associateTo(LinkedHashMap<String, String>()) {
                        val k = it.substringBefore('=')
                        val v = it.substringAfter('=', "")
                        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                    }
            }.getOrElse {
                // A malformed percent escape gets 400 rather than a dropped connection.
                respond(out, 400, "text/plain", ByteArrayInputStream(ByteArray(0)), emptyMap(), method)
                return
            }
            requestHeaders.forEach { (k, v) -> query.putIfAbsent(k, v) }

            // Invoke Proxy.proxy(params) through the first loader that yields an array of at least 3 items.
            var result: Array<*>? = null
            for (cl in targets()) {
                val r = runCatching {
                    val cls = cl.loadClass("com.github.catvod.spider.Proxy")
                    cls.getMethod("proxy", Map::class.java).invoke(null, query) as? Array<*>
                }.getOrNull()
                if (r != null && r.size >= 3) { result = r; break }
            }

            val code: Int
            val mime: String
            val body: InputStream
            val headers: Map<String, String>
            if (result != null) {
                code = (result.getOrNull(0) as? Number)?.toInt() ?: 200
                mime = (result.getOrNull(1)?.toString()) ?: "application/octet-stream"
                body = when (val src = result.getOrNull(2)) {
                    is InputStream -> src
                    is ByteArray -> ByteArrayInputStream(src)
                    null -> ByteArrayInputStream(ByteArray(0))
                    else -> ByteArrayInputStream(src.toString().toByteArray(Charsets.UTF_8))
                }
                headers = ((result.getOrNull(3) as? Map<*, *>) ?: emptyMap<Any?, Any?>())
                    .mapValues { it.value?.toString() ?: "" } as Map<String, String>
            } else {
                // No Proxy implementation / no result.
                code = if (query["do"] == "ck") 200 else 502
                mime = if (code == 200) "text/plain; charset=utf-8" else "text/plain"
                body = ByteArrayInputStream(if (code == 200) "ok".toByteArray(Charsets.UTF_8) else ByteArray(0))
                headers = emptyMap()
            }
            respond(out, code, mime, body, headers, method)
        }
    }

    private fun respond(
        out: OutputStream,
        code: Int,
        mime: String,
        body: InputStream,
        headers: Map<String, String>,
        method: String,
    ) {
        body.use { b ->
            val sb = StringBuilder()
            val reason = if (code in 200..299) "" else "Error"
            sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
            sb.append("Content-Type: ").append(mime).append("\r\n")
            sb.append("Connection: close\r\n")
            // Connection and Transfer-Encoding are fixed by this server, so drop them from the result.
            headers.filterKeys { !it.equals("Connection", true) && !it.equals("Transfer-Encoding", true) }
                .forEach { (k, v) -> sb.append(k).append(": ").append(v).append("\r\n") }
            sb.append("\r\n")
            out.write(sb.toString().toByteArray(Charsets.UTF_8))
            if (method != "HEAD") b.copyTo(out, bufferSize = 65536)
            out.flush()
        }
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            if (sb.length > 16 * 1024) return null
            sb.append(c.toChar())
        }
    }

    companion object {
        private const val BIND_HOST = ""
        val PORTS = 9978..9999
    }
}
