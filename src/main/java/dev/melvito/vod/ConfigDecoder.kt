/*
 * Tries a fixed sequence of unwrappings on raw config bytes until one yields text whose first
 * meaningful line starts with '{', then extracts repository links from such JSON. decode checks
 * plain UTF-8, then base64 after a marker found in a Latin-1 view, then the hex AES form, then
 * whole-text base64, and otherwise returns the UTF-8 text. repositories parses the result,
 * resolves each link against a base URL and passes it through normalize.
 */
package dev.melvito.vod

import java.net.IDN
import java.net.URI
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Config bytes to plain JSON text: undo base64 and AES wrappers */
object ConfigDecoder {
    fun decode(bytes: ByteArray): String {
        // The BOM is stripped so the '{' check sees the first real character.
        val utf8 = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        if (looksLikeJson(utf8)) return utf8
        // Latin-1 maps each byte to exactly one char, so matching works even when the bytes aren't
        // valid UTF-8.
        val latin1 = String(bytes, Charsets.ISO_8859_1)
        // Everything after the first run of eight alphanumerics followed by "**" is treated as
        // base64.
        Regex("[A-Za-z0-9]{8}\\*\\*").find(latin1)?.let { match ->
            base64(latin1.substring(match.range.last + 1))?.let { if (looksLikeJson(it)) return it }
        }
        val text = utf8.trim()
        // Only text starting with "2423" goes to aes; a null or non-JSON result falls through to
        // whole-text base64.
        if (text.startsWith("2423")) aes(text)?.let { if (looksLikeJson(it)) return it }
        return base64(text)?.takeIf(::looksLikeJson) ?: utf8
    }

    /**
     * Blank lines and lines starting with "//" are skipped before the '{' check, so JSON with
     * leading comment lines is accepted.
     */
    private fun looksLikeJson(text: String): Boolean =
        text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("//") }?.startsWith("{") == true

    private fun base64(text: String): String? = runCatching {
        // The MIME decoder plus whitespace removal tolerates line-wrapped base64; invalid input
        // throws and becomes null.
        String(Base64.getMimeDecoder().decode(text.trim().replace(Regex("\\s+"), "")), Charsets.UTF_8).removePrefix("\uFEFF")
    }.getOrNull()

    private fun hex(text: String): ByteArray =
        ByteArray(text.length / 2) { i -> (Character.digit(text[i * 2], 16) * 16 + Character.digit(text[i * 2 + 1], 16)).toByte() }

    /**
     * Pads with '0' characters or cuts to exactly 16, e.g. "abc" becomes "abc0000000000000".
     */
    private fun padTo16(value: String): String = (value + "0000000000000000").take(16)

    // Key lies between "$#" and "#$" of the decoded payload, IV is its last 13 chars; both padded to 16.
    private fun aes(data: String): String? = runCatching {
        val payload = String(hex(data), Charsets.UTF_8).lowercase()
        val key = padTo16(payload.substring(payload.indexOf("$#") + 2, payload.indexOf("#$")))
        val iv = padTo16(payload.substring(payload.length - 13))
        // The ciphertext is the hex after the first "2324" up to the last 26 characters; any
        // failure in slicing or decryption returns null.
        val body = data.substring(data.indexOf("2324") + 4, data.length - 26)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"), IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
        String(cipher.doFinal(hex(body)), Charsets.UTF_8)
    }.getOrNull()

    fun repositories(json: String, base: String): List<Pair<String, String>> {
        val root = runCatching { Rules.parse(json) }.getOrNull() ?: return emptyList()
        // A config that already has a "sites" array yields no repositories.
        if (root["sites"] is JsonArray) return emptyList()
        // "urls" is used whenever present, even if it isn't an array, in which case the result is
        // empty.
        val repositories = (root["urls"] ?: root["storeHouse"]) as? JsonArray ?: return emptyList()
        return repositories.filterIsInstance<JsonObject>().mapNotNull { row ->
            val url = listOf("url", "sourceUrl").firstNotNullOfOrNull { (row[it] as? JsonPrimitive)?.contentOrNull } ?: return@mapNotNull null
            // The name falls back to the url when neither name key is present.
            val name = listOf("name", "sourceName").firstNotNullOfOrNull { (row[it] as? JsonPrimitive)?.contentOrNull } ?: url
            // Relative links are resolved against base; if resolving throws, the trimmed url is
            // kept as it is.
            name to normalize(runCatching { URI(base).resolve(url.trim()).toString() }.getOrDefault(url.trim()))
        }
    }

    /** Prefixes http:// when the scheme pattern doesn't match and converts a non-ASCII host to its ASCII form. */
    fun normalize(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return trimmed
        val withScheme = if (Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(trimmed)) trimmed else "http://$trimmed"
        // The groups are the scheme with "://", the authority up to the first '/', '?' or '#', and
        // the unchanged remainder.
        val match = Regex("^([A-Za-z][A-Za-z0-9+.-]*://)([^/?#]*)([\\s\\S]*)$").find(withScheme) ?: return withScheme
        val authority = match.groupValues[2]
        // A failed conversion keeps the original authority.
        val ascii = if (authority.any { it.code >= 128 }) runCatching { IDN.toASCII(authority) }.getOrDefault(authority) else authority
        return match.groupValues[1] + ascii + match.groupValues[3]
    }
}
