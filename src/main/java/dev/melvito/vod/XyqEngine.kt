package dev.melvito.vod

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/** Engine built from the declarative fields of a single rule. */
class XyqEngine(private val rule: JsonObject, private val fetch: Fetcher, private val fixture: Boolean) : Engine {
    private val categoryUrl = field("", "class_url") ?: ""
    private val home = (field("", "homeUrl") ?: Web.origin(categoryUrl)).trimEnd(*charArrayOf())
    private val headers = Web.headers(
        when (val h = field("", "Headers") ?: "") {
            "手机", "电脑", "MOBILE_UA", "PC_UA", "IOS_UA" -> ""
            else -> h
        },
        "$home/",
    )
    private val firstCategory = (field("", "class_value") ?: field("", "class_name") ?: "").split(*charArrayOf()).first()
    private val firstPage = field("分类起始页码", "firstpage")?.toIntOrNull() ?: 1

    override fun stream(url: String) = super<Engine>.stream(
        url,
    )

    // First non-blank primitive value among the given rule keys.
    private fun field(vararg names: String): String? = names.firstNotNullOfOrNull { (rule[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }

    private fun page(url: String): Document {
        if (!MediaRules.resourceAllowed(url, fixture)) throw IllegalArgumentException("address not allowed: $url")
        return Jsoup.parse(fetch.get(url, headers), url)
    }

    private fun fill(t: String, vararg v: Pair<String, String>) = v.fold(t) {
            s,
            (k, x),
        ->
        s.replace(
            "{$k}",
            x,
        )
    }
        .replace(Regex(""), "")

    private fun link(prefix: String?, raw: String, suffix: String?): String {
        val joined = raw.trim().let { if (prefix != null && !it.startsWith("http")) prefix + it else it }
        return Web.absolute("$home/", joined + (suffix ?: ""))
    }

    private fun movies(doc: Element, p: String): List<Movie> {
        val c = if (p == "") "" else ""
        val s = if (p == "") "" else ""
        return Hiker.list(doc, field(c, "${s}_arr_rule"))
            .mapNotNull { tile ->
                val title = Hiker.value(tile, field(c, "${s}_title"))
                val url = link(
                    field("${c}片单链接加前缀", if (p == "") "cat_prefix" else "search_prefix"),
                    Hiker.value(tile, field(c, "${s}_url")),
                    field("${c}片单链接加后缀", if (p == "") "cat_suffix" else "search_suffix"),
                )
                if (title.isEmpty() || !MediaRules.resourceAllowed(url, fixture)) return@mapNotNull null
                val art = Web.absolute(url, Hiker.value(tile, field(c, s)))
                Movie(
                    url,
                    title,
                    "",
                    art.takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty(),
                    Hiker.value(tile, field(c, "${s}_subtitle")),
                    "",
                    emptyList(),
                )
            }
            .distinctBy(Movie::id)
    }

    override fun categories(): List<Category> = Categories.rule(field("", "class_name"), field("", "class_value"))

    override fun browse(page: Int): MoviePage = browse(page, "")

    override fun browse(page: Int, category: String): MoviePage {
        if (categoryUrl.isBlank()) return MoviePage(emptyList(), false)
        val id = category.ifEmpty { firstCategory }
        val url = Web.absolute(
            "$home/",
            fill(pageTemplate(categoryUrl, page), "cateId" to id, "catePg" to (page - 1 + firstPage).toString()),
        )
        val found = movies(page(url), "")
        return MoviePage(found, found.isNotEmpty())
    }

    override fun search(word: String, page: Int): MoviePage {
        val template = field("", "search_url") ?: return MoviePage(emptyList(), false)
        if (field("", "sea_PtBody") != null || page > 1) return MoviePage(emptyList(), false)
        val url = Web.absolute(
            "$home/",
            fill(template, "" to URLEncoder.encode(word, "UTF-8"), "SearchPg" to "1", "" to "1"),
        )
        return MoviePage(movies(page(url), ""), false)
    }

    override fun detail(id: String): Movie? {
        val doc = page(id)
        val title = doc.selectFirst("")?.text()?.trim().takeUnless(String?::isNullOrEmpty)
            ?: doc.title().substringBefore(" - ").substringBefore("_").trim()
        if (title.isEmpty()) return null
        val meta = listOf("" to "proj_cate", "" to "proj_year", "" to "proj_area", "" to "proj_actor")
            .map { (c, s) ->
                Hiker.value(doc, field(c, s))
            }
            .filter(
                String::isNotBlank,
            )
        val plot = Hiker.value(doc, field("", "proj_plot")) + if (meta.isEmpty()) "" else "\n" + meta.joinToString("  ")
        val cover = doc.selectFirst("meta[property=og:image]")?.attr("content").orEmpty()
        val sources = Hiker.list(doc, field("", "tab_arr_rule")).map {
            Hiker.value(it, field("", "tab_title") ?: "Text")
        }
        val forceDirect = field("链接是否直接播放", "force_play") == "1"
        val reverse = field("是否反转选集序列", "epi_reverse") == "1"
        val lines = Hiker.list(doc, field("", "list_arr_rule")).mapIndexed { index, group ->
            val episodes = Hiker.list(group, field("", "epi_arr_rule") ?: "")
                .mapNotNull { episode ->
                    val episodeTitle = Hiker.value(episode, field("", "epi_title") ?: "a&&Text")
                        .ifBlank { episode.text() }
                    val url = link(
                        field("选集链接加前缀", ""),
                        Hiker.value(episode, field("", "") ?: "a&&href"),
                        field("选集链接加后缀", ""),
                    )
                    if (episodeTitle.isEmpty() || !MediaRules.resourceAllowed(
                            url,
                            fixture,
                        )
                    ) return@mapNotNull null
                    Episode(episodeTitle, url, !forceDirect || MediaRules.entry(url, fixture) == null)
                }
                .distinctBy(Episode::url).let { if (reverse) it.reversed() else it }
            if (episodes.isEmpty()) null else Line(sources.getOrNull(index)?.takeIf(
                String::isNotBlank,
            ) ?: "${index +
                1}", episodes)
        }.filterNotNull()
        val focusCover = Web.absolute(id, cover).takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty()
        return Movie(id, title, "", focusCover, "", plot.trim(), lines)
    }

    override fun resolve(url: String): String? {
        MediaRules.entry(url, fixture)?.let { return url }
        val direct = runCatching { fetch.get(url, headers) }.getOrNull()
            ?.let(
                PlayPage::streamUrl,
            )
            ?.let { Web.absolute(url, it) }?.takeIf { MediaRules.entry(it, fixture) != null }
        return direct
    }
}
