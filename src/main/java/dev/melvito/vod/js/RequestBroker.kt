/*
 * Runs outgoing HTTP requests on behalf of callers, within SandboxLimits. req parses a JSON
 * options string and checks the address, request count, method, headers and body size. It then
 * calls the transport with a clamped timeout and the remaining response allowance. The reply comes
 * back as a JSON string holding the status code, the body text (Base64 when buffer is "2") and a
 * filtered set of lowercased response headers. The request count and received bytes persist across
 * calls, so one broker enforces cumulative budgets, and every failed check throws SandboxDenied.
 */
package dev.melvito.vod.js

import dev.melvito.vod.MediaRules

import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Base64

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class RequestBroker(
    private val limits: SandboxLimits,
    private val transport: (HostRequest, Long) -> HostResponse,
    private val allowFixture: Boolean = false,
) {
    /**
     * Total bytes of accepted response bodies, subtracted from maxTotalResponseBytes to size each
     * later allowance.
     */
    private var received = 0L
    var requests = 0
        private set

    fun req(url: String, optionsJson: String): String {
        val options = parseOptions(optionsJson)
        if (!MediaRules.resourceAllowed(url, allowFixture)) throw SandboxDenied("address")
        // The count rises before any later check, so a request denied afterwards still uses a
        // slot; with maxRequests 3, the fourth call throws.
        if (++requests > limits.maxRequests) throw SandboxDenied("request budget")
        val method = str(options, "method").ifEmpty { "GET" }.uppercase()
        if (method != "GET" && method != "POST") throw SandboxDenied("method")
        val headers = headers(options["headers"])
        val body = if (method == "POST") body(options, headers) else null
        if (body != null && body.size > limits.maxRequestBodyBytes) throw SandboxDenied("request body")
        val timeout = str(options, "timeout").toLongOrNull() ?: limits.requestTimeoutMillis
        // With requestTimeoutMillis 15000, "500" becomes 1000, "60000" becomes 15000, and
        // non-numeric text uses 15000.
        val allowed = timeout.coerceIn(1000L, limits.requestTimeoutMillis)
        // Takes the smaller of the per-response cap and the remaining total: caps of 2 MB and 5 MB
        // with 4 MB received give 1 MB.
        val responseLimit = minOf(limits.maxResponseBytes, limits.maxTotalResponseBytes - received)
        if (responseLimit <= 0) throw SandboxDenied("response budget")
        val response = transport(HostRequest(url, method, headers, body, allowed), responseLimit)
        // The transport's result is rechecked against the allowance before it is counted.
        if (response.body.size > responseLimit) throw SandboxDenied("response size")
        received += response.body.size
        val content = if (str(options, "buffer") == "2") {
            Base64.getEncoder().encodeToString(response.body)
        } else decode(response.body, str(options, "encoding"), response.headers)
        return buildJsonObject {
            put("code", response.code)
            put("content", content)
            putJsonObject("headers") {
                // Names are lowercased both to filter and to store, so names differing only in
                // case collapse to the last one.
                response.headers.filterKeys { it.lowercase() in RESPONSE_HEADERS }
                    .forEach { (name, value) -> put(name.lowercase(), value) }
            }
        }.toString()
    }

    private fun parseOptions(raw: String): JsonObject {
        if (raw.isBlank()) return JsonObject(emptyMap())
        // Rejects options longer than twice maxRequestBodyBytes before parsing; JSON that is not
        // an object fails like malformed text.
        if (raw.length > limits.maxRequestBodyBytes * 2) throw SandboxDenied("options")
        val parsed = try {
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (e: SerializationException) {
            null
        }
        return parsed ?: throw SandboxDenied("options")
    }

    private fun headers(node: JsonElement?): MutableMap<String, String> {
        val options = node as? JsonObject ?: return mutableMapOf()
        if (options.size > 32) throw SandboxDenied("headers")
        val result = mutableMapOf<String, String>()
        for ((rawName, value) in options) {
            val name = rawName.trim().lowercase()
            // Non-primitive values and names outside REQUEST_HEADERS are dropped silently rather
            // than rejected.
            val text = (value as? JsonPrimitive)?.content ?: continue
            if (name !in REQUEST_HEADERS) continue
            // Control characters below 32 other than tab, and DEL, are rejected.
            if (text.length > 4096 || text.any { it.code < 32 && it != '\t' || it.code == 127 }) {
                throw SandboxDenied("header value")
            }
            result[name] = text
        }
        return result
    }

    /**
     * A non-empty "body" string wins over "data". A "data" object becomes JSON when content-type
     * mentions json, otherwise a form body such as {"a":"x y","n":1} giving a=x+y&n=1. A missing
     * content-type is written into the caller's map, which must happen before the transport call.
     */
    private fun body(options: JsonObject, headers: MutableMap<String, String>): ByteArray? {
        str(options, "body").takeIf(String::isNotEmpty)?.let { return it.toByteArray() }
        val data = options["data"] as? JsonObject ?: return null
        val type = headers["content-type"].orEmpty()
        if (type.contains("json", ignoreCase = true)) return data.toString().toByteArray()
        if (type.isEmpty()) headers["content-type"] = "application/x-www-form-urlencoded"
        val text = data.entries.joinToString("&") { (key, value) ->
            "${enc(key)}=${enc((value as? JsonPrimitive)?.content ?: value.toString())}"
        }
        return text.toByteArray()
    }

    /**
     * The encoding option beats the response charset, which beats UTF-8; 'text/html;
     * charset="gbk"' resolves to GBK. Unknown names or charsets outside CHARSETS fall back to
     * UTF-8.
     */
    private fun decode(bytes: ByteArray, wanted: String, headers: Map<String, String>): String {
        val declared = headers.entries.firstOrNull { it.key.equals("content-type", true) }
            ?.value?.substringAfter("charset=", "")?.substringBefore(';')?.trim('"', ' ').orEmpty()
        val name = wanted.ifEmpty { declared }.ifEmpty { "UTF-8" }
        val charset = runCatching { Charset.forName(name) }.getOrNull()?.takeIf { it.name() in CHARSETS } ?: Charsets.UTF_8
        return bytes.toString(charset)
    }

    /**
     * Missing, JSON null and non-primitive values all yield an empty string, which callers treat
     * as unset.
     */
    private fun str(options: JsonObject, key: String): String =
        (options[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.trim().orEmpty()

    /**
     * URLEncoder turns spaces into '+', as form bodies expect.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        // Only these lowercase names are forwarded.
        val REQUEST_HEADERS = setOf(
            "user-agent", "referer", "origin", "cookie", "accept", "accept-language",
            "content-type", "x-requested-with", "authorization",
        )
        val RESPONSE_HEADERS = setOf("content-type", "set-cookie", "location", "date", "etag", "last-modified")
        private val CHARSETS = setOf("UTF-8", "GBK", "GB18030", "GB2312", "Big5", "ISO-8859-1", "US-ASCII")
    }
}
