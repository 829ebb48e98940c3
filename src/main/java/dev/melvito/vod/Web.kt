/*
 * Holds helpers for scraping web pages: making links absolute, taking a URL's origin, reducing
 * HTML to plain text, percent-decoding, and building request headers. Each function is stateless
 * and reads only the immutable constants and entity map.
 */
package dev.melvito.vod

import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.net.URI
import java.util.Locale

object Web {
    const val PC_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    const val MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    private val entities = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ", "#39" to "'")

    // Escapes every byte outside the printable ASCII range with a leading '%'.
    private fun ascii(input: String): String = buildString {
        // Space (32) falls outside 33..126, so it becomes %20, while characters such as '%' or '#'
        // pass through unchanged.
        for (b in input.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xff
            if (c in 33..126) append(c.toChar()) else append('%').append("%02X".format(c))
        }
    }

    fun absolute(base: String, link: String): String {
        // Turns JSON-escaped slashes such as "https:\/\/a.com" back into plain slashes.
        val raw = link.trim().replace("\\/", "/")
        if (raw.isEmpty() || raw.startsWith("javascript:", true) || raw.startsWith("#")) return ""
        val value = if (raw.startsWith("//")) "https:$raw" else raw
        val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")
        // A link that already has a scheme is only escaped, not resolved.
        if (scheme.containsMatchIn(value)) return ascii(value)
        return runCatching { URI(ascii(base)).resolve(ascii(value)).toString() }.getOrDefault("")
    }

    /**
     * Keeps scheme, host and any port, stopping at '/', '?', '#' or a brace; non-http(s) input
     * gives "".
     */
    fun origin(url: String): String =
        Regex("^(https?://[^/?#{}]+)", RegexOption.IGNORE_CASE).find(url.trim())?.value ?: ""

    fun text(html: String): String {
        // Drops script and style blocks with their contents before stripping tags, so their code
        // never reaches the text.
        val cleaned = html.replace(Regex("<(script|style)[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<[^>]*>"), "")
            .replace(Regex("&(#?[A-Za-z0-9]+);")) { match ->
                entities[match.groupValues[1]] ?: match.groupValues[1].takeIf { it.startsWith("#") }
                    ?.removePrefix("#")?.toIntOrNull()
                    ?.let { String(Character.toChars(it)) } ?: match.value
            }
        // Collapses whitespace, including the space from &nbsp;. Unknown names and hex forms like
        // &#x41; stay as written.
        return cleaned.replace(Regex("\\s+"), " ").trim()
    }

    @Throws(UnsupportedEncodingException::class)
    fun unescape(input: String): String {
        val out = StringBuilder()
        val bytes = ByteArrayOutputStream()
        fun flush() {
            if (bytes.size() > 0) {
                out.append(bytes.toString("UTF-8"))
                bytes.reset()
            }
        }
        var i = 0
        while (i < input.length) {
            val c = input[i]
            // "%uXXXX" becomes one UTF-16 char; four alphanumerics that are not hex are copied
            // literally.
            if (c == '%' && i + 5 < input.length && input[i + 1] == 'u' && input.substring(i + 2, i + 6).all { it.isLetterOrDigit() }) {
                flush()
                input.substring(i + 2, i + 6).toIntOrNull(16)?.let { out.append(it.toChar()) } ?: out.append(input, i, i + 6)
                i += 6
            } else if (c == '%' && i + 2 < input.length && input.substring(i + 1, i + 3).toIntOrNull(16) != null) {
                // Bytes gather until a non-byte character, so multi-byte sequences decode
                // together, e.g. "%C3%A9" gives "é".
                bytes.write(input.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                flush(); out.append(c); i++
            }
        }
        flush()
        return out.toString()
    }

    fun headers(spec: String?, referer: String): Map<String, String> {
        val map = linkedMapOf("User-Agent" to PC_UA)
        if (referer.isNotBlank()) map["Referer"] = referer
        val clean = spec?.trim().orEmpty()
        when {
            clean == "手机" || clean.equals("mobile", true) -> map["User-Agent"] = MOBILE_UA
            clean == "电脑" -> map["User-Agent"] = PC_UA
            // Each entry is "Name$value"; invalid names or values with line breaks are skipped.
            else -> if (clean.isNotEmpty()) clean.split('#').forEach { item ->
                val name = item.substringBefore('$').trim()
                val value = item.substringAfter('$', "").trim()
                // An entry without '$' has an empty value and is skipped. A later duplicate
                // overwrites an earlier one.
                val safeKey = name.isNotEmpty() && name.all { char -> char.isLetterOrDigit() || char == '-' }
                val safeValue = value.isNotEmpty() && value.none { it == '\n' || it == '\r' }
                if (safeKey && safeValue) {
                    // Normalises case per hyphen part, e.g. "user-agent" becomes "User-Agent",
                    // replacing the default.
                    val key = name.split('-').joinToString("-") { part ->
                        part.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
                    }
                    map[key] = when (value) { "MOBILE_UA" -> MOBILE_UA; "PC_UA" -> PC_UA; else -> value }
                }
            }
        }
        return map
    }
}
