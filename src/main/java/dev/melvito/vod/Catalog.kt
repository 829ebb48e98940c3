/*
 * Turns JSON catalog text into Site lists and MoviePage values. sites reads a top-level "sites"
 * array and counts keys so that blank or repeated keys are flagged. For type 3 rows it tries
 * engineSite and then jarSite, and otherwise assigns a SiteIssue. page reads a "list" array into
 * Movie values, optionally parses play lines through lines, and works out whether more pages
 * follow. Relative addresses are resolved against base by absolute, and every address check goes
 * through MediaRules with the caller's fixture flag.
 */
package dev.melvito.vod

import java.net.URI
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

object Catalog {
    /**
     * Comment-tolerant parser used only by sites; page parses with the default Json, which rejects
     * comments.
     */
    private val configJson = Json { allowComments = true }
    /**
     * Compared against api after the "csp_" prefix and "Guard" suffix are removed; a match yields
     * SiteIssue.FORM.
     */
    private val jarForms = setOf(
        "Push", "PushAgent", "Ali", "AliDrive", "Quark", "UC",
        "AList", "WebDAV", "Local", "Live", "Douyu", "Huya"
    )

    private fun obj(raw: String, parser: Json = Json): JsonObject {
        // Input over 2,097,152 characters fails before parsing; parse errors and non-object roots
        // both surface as IllegalArgumentException.
        require(raw.length <= 2_097_152)
        return (try { parser.parseToJsonElement(raw) } catch (_: SerializationException) { throw IllegalArgumentException("Invalid catalog JSON") }) as? JsonObject ?: throw IllegalArgumentException("object")
    }
    /**
     * Accepts any primitive, so the number 1 and the string "1" both give "1"; missing, null or
     * non-primitive values give "".
     */
    private fun text(root: JsonObject, key: String): String {
        val primitive = root[key] as? JsonPrimitive
        return (if (primitive == null || primitive is JsonNull) "" else primitive.content).trim()
    }
    /**
     * Only string primitives count here; a numeric value yields "".
     */
    private fun str(root: JsonObject, key: String): String {
        val primitive = root[key] as? JsonPrimitive
        return (if (!(primitive?.isString ?: false)) "" else primitive?.content.orEmpty()).trim()
    }
    fun sites(raw: String, fixture: Boolean, base: String = ""): List<Site> {
        // Strips a leading byte-order mark.
        val body = raw.removePrefix("\uFEFF")
        val root = obj(body, configJson)
        val array = root["sites"] as? JsonArray ?: error("sites")
        val spider = str(root, "spider")
        // More than 1,500 entries fails; non-object entries are then dropped silently.
        require(array.size <= 1_500)
        val rows = array.filterIsInstance<JsonObject>()
        // Counts include hidden rows, so a hidden duplicate still marks a visible row with the
        // same key as KEY.
        val counts = rows.groupingBy { str(it, "key") }.eachCount()
        // Rows whose hide is "1", as string or number, are left out entirely.
        return rows.filterNot { text(it, "hide") == "1" }.map { row ->
            val key = str(row, "key")
            val api = str(row, "api")
            val name = str(row, "name")
            val type = row["type"] as? JsonPrimitive
            // type is matched by content, so "3" and 3 both qualify, but only for a unique,
            // non-blank key and a non-blank name.
            if (type?.content == "3" && key.isNotBlank() && name.isNotBlank() && counts[key] == 1) {
                engineSite(row, key, name, api, fixture, base)?.let { return@map it }
                jarSite(row, key, name, api, spider, fixture, base)?.let { return@map it }
            }
            // The first matching branch wins, so a type 3 row that neither helper accepted becomes
            // PLUGIN, and type must be the number 1, since the string "1" gives TYPE.
            val issue = when {
                key.isBlank() || name.isBlank() || counts[key] != 1 -> SiteIssue.KEY
                type?.content == "3" -> SiteIssue.PLUGIN
                type == null || type.isString || type.content != "1" -> SiteIssue.TYPE
                !MediaRules.resourceAllowed(api, fixture) -> SiteIssue.ADDRESS
                // Any of these fields with a non-empty object, array or non-blank value marks the
                // row EXTENSION.
                listOf("playUrl", "click", "jar", "ext", "header").any {
                    val value = row[it] ?: return@any false
                    when (value) {
                        is JsonNull -> false
                        is JsonObject -> value.isNotEmpty()
                        is JsonArray -> value.isNotEmpty()
                        is JsonPrimitive -> value.content.isNotBlank()
                    }
                } -> SiteIssue.EXTENSION
                else -> null
            }
            Site(key, name.ifBlank { key }, api, text(row, "searchable") != "0", issue)
        }
    }
    /**
     * Returns null when api names no known engine, letting the caller try jarSite.
     */
    private fun engineSite(row: JsonObject, key: String, name: String, api: String, fixture: Boolean, base: String): Site? {
        val kind = when {
            api == "csp_AppYsV2" -> SiteKind.APPYS
            api == "csp_XBPQ" -> SiteKind.XBPQ
            api == "csp_XYQHiker" -> SiteKind.XYQ
            api == "csp_Bili" -> SiteKind.BILI
            // The query is removed first, so "lib/drpy2.min.js?v=1" matches, while "mydrpy2.js"
            // does not.
            api.substringBefore('?').contains(Regex("(^|/)drpy2(\\.min)?\\.js$")) -> SiteKind.JS
            else -> return null
        }
        val searchable = text(row, "searchable") != "0"
        val extension = row["ext"]
        when (kind) {
            SiteKind.JS -> {
                val baseUrl = absolute(api, base)
                // A non-string ext gives an empty extension address.
                val extensionUrl = (extension as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()?.let { absolute(it, base) }.orEmpty()
                val issue = when {
                    !MediaRules.resourceAllowed(baseUrl, fixture) -> SiteIssue.ADDRESS
                    !MediaRules.resourceAllowed(extensionUrl, fixture) -> SiteIssue.ADDRESS
                    else -> null
                }
                // The Site address is the extension URL, and the last field packs the script URL
                // and the extension URL separated by a newline.
                return Site(key, name, extensionUrl, searchable, issue, kind, "$baseUrl\n$extensionUrl")
            }
            SiteKind.APPYS -> {
                val app = (extension as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim().orEmpty()
                val issue = when {
                    !MediaRules.resourceAllowed(app, fixture) -> SiteIssue.ADDRESS
                    else -> null
                }
                return Site(key, name, app, searchable, issue, kind, app)
            }
            else -> {
                // For the remaining engines an object ext gives the origin of one of two URL
                // fields plus "/", and a primitive is resolved against base.
                val target = if (extension is JsonObject) {
                    ((extension["主页url"] as? JsonPrimitive)?.content
                        ?: (extension["分类url"] as? JsonPrimitive)?.content
                        ?: "").let { Web.origin(it) + "/" }
                } else if (extension is JsonPrimitive) {
                    absolute(extension.content.trim(), base)
                } else {
                    // Any other ext, such as an array or a missing value, gives EXTENSION with api
                    // as the address.
                    return Site(key, name, api, searchable, SiteIssue.EXTENSION, kind)
                }
                val issue = when {
                    !MediaRules.resourceAllowed(target, fixture) -> SiteIssue.ADDRESS
                    else -> null
                }
                return Site(key, name, target, searchable, issue, kind, if (extension is JsonObject) extension.toString() else target)
            }
        }
    }
    private fun absolute(path: String, base: String): String {
        // The scheme check ignores case, and absolute http(s) addresses are returned unchanged.
        if (path.startsWith("http://", true) || path.startsWith("https://", true)) return path
        val root = base.ifBlank { return "" }
        return runCatching { URI(root).resolve(URI(null, null, path, null)).toASCIIString() }.getOrDefault("")
    }
    private fun jarSite(row: JsonObject, key: String, name: String, api: String, spider: String, fixture: Boolean, base: String): Site? {
        // api must be "csp_" followed by 1 to 64 letters, digits or underscores.
        if (!Regex("csp_[A-Za-z0-9_]{1,64}").matches(api)) return null
        // The row's jar takes precedence over the top-level spider.
        val raw = str(row, "jar").ifBlank { spider }.trim()
        if (raw.isBlank()) return null
        // Only the first ';' segment is resolved, so "./x.jar;md5;abc" becomes the resolved URL
        // followed by ";md5;abc".
        val parts = raw.split(';')
        val url = absolute(parts[0].trim(), base).ifEmpty { return null }
        val jar = (listOf(url) + parts.drop(1).map(String::trim)).joinToString(";")
        // Relative string ext values are resolved, other strings are kept, and objects or arrays
        // are serialized.
        val extension = row["ext"].let {
            when (it) {
                null, JsonNull -> ""
                is JsonPrimitive -> it.content.trim().let { value ->
                    if (value.startsWith("./") || value.startsWith("../")) absolute(value, base) else value
                }
                else -> it.toString()
            }
        }
        val form = api.removePrefix("csp_").removeSuffix("Guard")
        val issue = when {
            !MediaRules.resourceAllowed(url, fixture) -> SiteIssue.ADDRESS
            form in jarForms || unplayableForm(name, "", "") -> SiteIssue.FORM
            else -> null
        }
        // The last field packs the jar spec, api and extension separated by newlines.
        return Site(key, name, url, text(row, "searchable") != "0", issue, SiteKind.JAR, "$jar\n$api\n$extension")
    }
    fun page(raw: String, page: Int, fixture: Boolean, details: Boolean = false): MoviePage {
        val root = obj(raw)
        // code must be 1, either as a number or as a string.
        require(text(root, "code") == "1")
        val array = root["list"] as? JsonArray ?: error("list")
        require(array.size <= 2_000)
        // Rows lacking an id or title are skipped, and later rows with an id already seen are
        // dropped.
        val movies = array.filterIsInstance<JsonObject>().mapNotNull { item ->
            val idPrimitive = item["vod_id"] as? JsonPrimitive
            // vod_id may be a string or an integral number, so 12 gives "12", while 1.5 or true
            // gives "" and the row is skipped.
            val id = (if (idPrimitive == null || !(idPrimitive.isString || idPrimitive.longOrNull != null)) "" else idPrimitive.content).trim()
            val title = str(item, "vod_name")
            if (id.isEmpty() || title.isEmpty()) return@mapNotNull null
            // The cover is kept only if allowed, the description is cut to 8,000 characters, and
            // the slide image is dropped when it equals the cover or is not allowed.
            Movie(id, title, text(item, "vod_year"), str(item, "vod_pic").takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty(), text(item, "vod_remarks"), str(item, "vod_content").take(8_000), if (details) lines(item, fixture) else emptyList(), str(item, "vod_pic_slide").takeUnless { it == str(item, "vod_pic") || !MediaRules.resourceAllowed(it, fixture) }.orEmpty())
        }.distinctBy(Movie::id)
        // A non-empty list in which every item was rejected fails.
        require(array.isEmpty() || movies.isNotEmpty())
        // A negative or non-numeric pagecount counts as unknown.
        val total = text(root, "pagecount").toIntOrNull()?.takeIf { it >= 0 }
        // For example, page 3 with pagecount 3 reports no more pages, while an unknown count keeps
        // reporting more as long as movies were found.
        return MoviePage(movies, movies.isNotEmpty() && (total == null || page < total))
    }
    private fun lines(row: JsonObject, fixture: Boolean): List<Line> {
        // Sources and their URL lists are paired by position, and a count mismatch yields no lines
        // at all.
        val flags = str(row, "vod_play_from").split("\$\$\$")
        val bodies = str(row, "vod_play_url").split("\$\$\$")
        if (bodies.size != flags.size) return emptyList()
        return flags.zip(bodies).mapNotNull { (flag, body) ->
            val episodes = body.split('#').mapNotNull { item ->
                val separator = item.indexOf('$')
                // Items without '$', or starting with it, are dropped.
                if (separator <= 0) return@mapNotNull null
                val label = item.substring(0, separator).trim()
                val url = item.substring(separator + 1).trim()
                // A direct entry is stored as a plain Episode and a play page as one flagged true,
                // both keeping the trimmed url; anything else is dropped.
                if (label.isEmpty()) null else MediaRules.entry(url, fixture)?.let { Episode(label, url) } ?: if (MediaRules.playPage(url, fixture)) Episode(label, url, true) else null
            }
            // A line with no episodes or a blank source name is omitted.
            if (episodes.isEmpty() || flag.isBlank()) null else Line(flag, episodes)
        }
    }
}
