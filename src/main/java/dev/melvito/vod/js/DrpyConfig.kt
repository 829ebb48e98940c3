/*
 * Reads a JSON site list, which may contain comments, and returns one Type3Site for each visible
 * entry whose type is the bare number 3. Each entry is classified by the file name at the end of
 * its api path. A name not ending in .js becomes JAR, and any other .js name becomes OTHER_JS.
 * Only drpy2.js or drpy2.min.js has both its api and ext resolved against the config URL through
 * resolve, giving DRPY2 or BAD_ADDRESS. Bad size, JSON or shape fails the whole call instead of
 * skipping entries.
 */
package dev.melvito.vod.js

import dev.melvito.vod.MediaRules
import java.net.URI
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object DrpyConfig {
    private val json = Json { allowComments = true }
    private val runtimeName = Regex("^drpy2(\\.min)?\\.js$", RegexOption.IGNORE_CASE)

    /**
     * 从配置中取出未隐藏的 type 3 站点，并按 api 脚本名区分运行时。
     */
    fun type3Sites(raw: String, configUrl: String): List<Type3Site> {
        // The input is capped at 2 MiB of characters; larger input throws IllegalArgumentException
        // before parsing.
        require(raw.length <= 2 * 1024 * 1024)
        require(MediaRules.resourceAllowed(configUrl, false)) { "config address" }
        val root = try {
            // A leading byte-order mark is stripped, since the JSON parser would reject it.
            json.parseToJsonElement(raw.removePrefix("\uFEFF"))
        } catch (e: SerializationException) {
            throw IllegalArgumentException("Invalid config JSON")
        }
        // A root that is not an object, or a missing or non-array sites field, throws
        // IllegalStateException with the message "sites".
        val sites = (root as? JsonObject)?.get("sites") as? JsonArray
            ?: error("sites")
        // Non-object entries are dropped silently before the 1500 limit is checked.
        val entries = sites.filterIsInstance<JsonObject>()
        require(entries.size <= 1500)
        // The type must be an unquoted primitive whose text is exactly "3": 3 passes, while "3" in
        // quotes and 3.0 do not.
        return entries.filter {
            (it["type"] as? JsonPrimitive)?.run { !isString && content == "3" } == true
        }.filter { text(it, "hide") != "1" }.map { site ->
            val key = text(site, "key")
            // A blank name falls back to the key.
            val name = text(site, "name").ifBlank { key }
            val api = text(site, "api")
            // Only a JSON string counts as ext; a number or object becomes empty, which leads to
            // BAD_ADDRESS for drpy2 entries.
            val ext = (site["ext"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?.trim().orEmpty()
            // A site is searchable unless the field is exactly "0"; a missing field counts as
            // searchable.
            val canSearch = text(site, "searchable") != "0"
            val target = api.substringBefore('?').substringAfterLast('/')
            if (!target.endsWith(".js", true)) {
                Type3Site(key, name, Type3Kind.JAR, searchable = canSearch)
            } else if (!runtimeName.matches(target)) {
                Type3Site(key, name, Type3Kind.OTHER_JS, searchable = canSearch)
            } else {
                val resolvedApi = resolve(configUrl, api)
                // The path part of ext must end in .js, otherwise the proxy is null and the site
                // is marked BAD_ADDRESS.
                val resolvedProxy = ext.takeIf { it.substringBefore('?').endsWith(".js", true) }
                    ?.let { resolve(configUrl, it) }
                if (resolvedApi != null && resolvedProxy != null) {
                    Type3Site(key, name, Type3Kind.DRPY2, resolvedApi, resolvedProxy, canSearch)
                } else {
                    Type3Site(key, name, Type3Kind.BAD_ADDRESS, searchable = canSearch)
                }
            }
        }
    }

    /**
     * Returns null for an empty, overlong or control-character reference, for a URI parse failure,
     * or for a result that MediaRules rejects.
     */
    internal fun resolve(base: String, ref: String): String? {
        if (ref.isEmpty() || ref.length > 2048 || ref.any { it.code < 0x20 }) return null
        // A leading scheme such as "http:" marks the reference as absolute; "lib/a.js" or
        // "../a.js" is relative.
        val absolute = Regex("""^[A-Za-z][A-Za-z0-9+.-]*:""").containsMatchIn(ref)
        val address = try {
            val uri = if (absolute) {
                URI(ref)
            } else {
                URI(base).resolve(URI(null, null, ref.substringBefore('?'), ref.substringAfter('?', "").takeIf { '?' in ref }, null))
            }
            uri.toASCIIString()
        } catch (e: Exception) {
            return null
        }
        return address.takeIf { MediaRules.resourceAllowed(it, false) }
    }
    /**
     * A missing, null or non-primitive value yields ""; a number yields its literal text, trimmed.
     */
    private fun text(obj: JsonObject, key: String): String =
        ((obj[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: "").trim()
}
