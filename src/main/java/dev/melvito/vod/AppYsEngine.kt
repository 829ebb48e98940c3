/*
 * Implements Engine over a maccms app API whose answers have the CMS shapes. Every request goes
 * through get, which joins a path onto the base and refuses any address that
 * MediaRules.resourceAllowed rejects before the fetcher is called. Category, listing and search
 * answers are parsed by Categories and Catalog.page. detail wraps its one data row into a CMS list
 * so that Catalog parses the play lines. resolve hands back direct entries unchanged; otherwise it
 * fetches the play page and keeps the stream URL found there only if that URL is itself an entry.
 */
package dev.melvito.vod

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Engine for a video app's maccms app API (`…/api.php/app/`); its answers use the CMS shapes. */
class AppYsEngine(private val base: String, private val fetch: Fetcher, private val fixture: Boolean) : Engine {
    /**
     * Trailing slashes are trimmed and exactly one is added, so ".../app" and ".../app//" both
     * become ".../app/".
     */
    private val api = base.trimEnd('/') + "/"

    private fun get(path: String): String {
        val url = api + path
        if (!MediaRules.resourceAllowed(url, fixture)) throw IllegalArgumentException("address not allowed: $url")
        return fetch.get(url, emptyMap())
    }

    override fun categories(): List<Category> =
        Categories.list((Rules.parse(get("nav"))["list"] as? JsonArray).orEmpty())

    /**
     * With no category given, the first nav category is used, which costs a nav request on each
     * call. An empty nav gives an empty page with no more.
     */
    override fun browse(page: Int) = categories().firstOrNull()?.let { browse(page, it.id) }
        ?: MoviePage(emptyList(), false)

    override fun browse(page: Int, category: String) =
        Catalog.page(get("video?tid=${enc(category)}&pg=$page"), page, fixture)

    override fun search(word: String, page: Int) =
        Catalog.page(get("search?text=${enc(word)}&pg=$page"), page, fixture)

    // The detail row is read as a one-row CMS list, so its play lines are parsed as in Catalog.
    override fun detail(id: String): Movie? {
        val row = Rules.parse(get("video_detail?id=${enc(id)}"))["data"] as? JsonObject ?: return null
        val list = buildJsonObject { put("code", 1); put("list", JsonArray(listOf(row))) }
        return Catalog.page(list.toString(), 1, fixture, details = true).movies.firstOrNull()
    }

    override fun resolve(url: String): String? {
        MediaRules.entry(url, fixture)?.let { return url }
        if (!MediaRules.resourceAllowed(url, fixture)) return null
        return runCatching { fetch.get(url, emptyMap()) }.getOrNull()?.let(PlayPage::streamUrl)
            ?.let { Web.absolute(url, it) }?.takeIf { MediaRules.entry(it, fixture) != null }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
