/*
 * Turns one JSON rule of string fields into category browsing, search, detail and playback
 * resolution over scraped HTML pages. Each setting is looked up under a Chinese key first and an
 * English key second. Pages are fetched with headers fixed at construction and parsed with Jsoup,
 * and list and value extraction is handed to Hiker using the rule's expressions. Most URLs are
 * screened with MediaRules under the fixture flag before they are fetched or returned.
 */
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
    /**
     * Empty when the rule has no category link; browse then returns an empty page.
     */
    private val categoryUrl = field("分类链接", "class_url") ?: ""
    /**
     * Falls back to the origin of the category link. Trailing slashes are trimmed so that "$home/"
     * ends in exactly one slash.
     */
    private val home = (field("首页推荐链接", "homeUrl") ?: Web.origin(categoryUrl)).trimEnd('/')
    /**
     * The named user-agent presets become an empty string, so only a literal header value from the
     * rule reaches Web.headers.
     */
    private val headers = Web.headers(
        when (val h = field("请求头参数", "Headers") ?: "") {
            "手机", "电脑", "MOBILE_UA", "PC_UA", "IOS_UA" -> ""
            else -> h
        },
        "$home/",
    )
    /**
     * Replacement values win over display names, and only the first '&'-separated entry is kept.
     * For example, "1&2&3" gives "1". This value is used when browse is called with an empty
     * category.
     */
    private val firstCategory = (field("分类名称替换词", "class_value") ?: field("分类名称", "class_name") ?: "").split('&').first()
    /**
     * A missing or non-numeric value gives 1.
     */
    private val firstPage = field("分类起始页码", "firstpage")?.toIntOrNull() ?: 1

    // First non-blank primitive value among the given rule keys.
    private fun field(vararg names: String): String? = names.firstNotNullOfOrNull { (rule[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }

    /**
     * Throws before any network call if the address is rejected. The URL is passed as the base URI
     * so relative links in the document can resolve.
     */
    private fun page(url: String): Document {
        if (!MediaRules.resourceAllowed(url, fixture)) throw IllegalArgumentException("address not allowed: $url")
        return Jsoup.parse(fetch.get(url, headers), url)
    }

    /**
     * Replaces each {key} in the order given, then strips any placeholder left unfilled. For
     * example, "/s?wd={wd}&p={x}" with wd=abc gives "/s?wd=abc&p=".
     */
    private fun fill(t: String, vararg v: Pair<String, String>) = v.fold(t) {
            s,
            (k, x),
        ->
        s.replace(
            "{$k}",
            x,
        )
    }
        .replace(Regex("\\{\\w+\\}"), "")

    private fun link(prefix: String?, raw: String, suffix: String?): String {
        // The prefix applies only when the raw value does not start with "http". The suffix is
        // always appended.
        val joined = raw.trim().let { if (prefix != null && !it.startsWith("http")) prefix + it else it }
        return Web.absolute("$home/", joined + (suffix ?: ""))
    }

    /**
     * Any kind other than "category" selects the search keys. Tiles with no title or a rejected
     * link are dropped, and a rejected image becomes empty. Duplicate ids keep the first tile.
     */
    private fun movies(doc: Element, kind: String): List<Movie> {
        val zh = if (kind == "category") "分类" else "搜索"
        val en = if (kind == "category") "cat" else "sea"
        return Hiker.list(doc, field("${zh}列表数组规则", "${en}_arr_rule"))
            .mapNotNull { tile ->
                val title = Hiker.value(tile, field("${zh}片单标题", "${en}_title"))
                val url = link(
                    field("${zh}片单链接加前缀", if (kind == "category") "cat_prefix" else "search_prefix"),
                    Hiker.value(tile, field("${zh}片单链接", "${en}_url")),
                    field("${zh}片单链接加后缀", if (kind == "category") "cat_suffix" else "search_suffix"),
                )
                if (title.isEmpty() || !MediaRules.resourceAllowed(url, fixture)) return@mapNotNull null
                val art = Web.absolute(url, Hiker.value(tile, field("${zh}片单图片", "${en}_pic")))
                Movie(
                    url,
                    title,
                    "",
                    art.takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty(),
                    Hiker.value(tile, field("${zh}片单副标题", "${en}_subtitle")),
                    "",
                    emptyList(),
                )
            }
            .distinctBy(Movie::id)
    }

    override fun categories(): List<Category> = Categories.rule(field("分类名称", "class_name"), field("分类名称替换词", "class_value"))

    override fun browse(page: Int): MoviePage = browse(page, "")

    /**
     * The page number is shifted by the rule's start page. For example, page 1 with a start page
     * of 0 sends catePg "0". More pages are reported whenever this page found anything.
     */
    override fun browse(page: Int, category: String): MoviePage {
        if (categoryUrl.isBlank()) return MoviePage(emptyList(), false)
        val id = category.ifEmpty { firstCategory }
        val url = Web.absolute(
            "$home/",
            fill(pageTemplate(categoryUrl, page), "cateId" to id, "catePg" to (page - 1 + firstPage).toString()),
        )
        val found = movies(page(url), "category")
        return MoviePage(found, found.isNotEmpty())
    }

    override fun search(word: String, page: Int): MoviePage {
        // POST searches and pages after the first return empty. The word is URL-encoded as UTF-8,
        // and more pages are never reported.
        val template = field("搜索链接", "search_url") ?: return MoviePage(emptyList(), false)
        if (field("POST请求数据", "sea_PtBody") != null || page > 1) return MoviePage(emptyList(), false)
        val url = Web.absolute(
            "$home/",
            fill(template, "wd" to URLEncoder.encode(word, "UTF-8"), "SearchPg" to "1", "pg" to "1"),
        )
        return MoviePage(movies(page(url), "search"), false)
    }

    override fun detail(id: String): Movie? {
        val doc = page(id)
        // When there is no usable h1, the page title is cut before " - " and "_". For example,
        // "Foo_Bar - Site" gives "Foo".
        val title = doc.selectFirst("h1")?.text()?.trim().takeUnless(String?::isNullOrEmpty)
            ?: doc.title().substringBefore(" - ").substringBefore("_").trim()
        if (title.isEmpty()) return null
        val meta = listOf("类型详情" to "proj_cate", "年代详情" to "proj_year", "地区详情" to "proj_area", "演员详情" to "proj_actor")
            .map { (zh, en) ->
                Hiker.value(doc, field(zh, en))
            }
            .filter(
                String::isNotBlank,
            )
        // Non-blank metadata goes on a new line after the description, separated by two spaces.
        val plot = Hiker.value(doc, field("简介详情", "proj_plot")) + if (meta.isEmpty()) "" else "\n" + meta.joinToString("  ")
        val cover = doc.selectFirst("meta[property=og:image]")?.attr("content").orEmpty()
        val sources = Hiker.list(doc, field("线路列表数组规则", "tab_arr_rule")).map {
            Hiker.value(it, field("线路标题", "tab_title") ?: "Text")
        }
        val forceDirect = field("链接是否直接播放", "force_play") == "1"
        val reverse = field("是否反转选集序列", "epi_reverse") == "1"
        // Each group becomes a line of episodes. Reversal happens after duplicate URLs are
        // removed. The flag is false only when force_play is "1" and the URL is a recognised media
        // entry.
        val lines = Hiker.list(doc, field("播放列表数组规则", "list_arr_rule")).mapIndexed { index, group ->
            val episodes = Hiker.list(group, field("选集列表数组规则", "epi_arr_rule") ?: "a")
                .mapNotNull { episode ->
                    val episodeTitle = Hiker.value(episode, field("选集标题", "epi_title") ?: "a&&Text")
                        .ifBlank { episode.text() }
                    val url = link(
                        field("选集链接加前缀", "epiurl_prefix"),
                        Hiker.value(episode, field("选集链接", "epi_url") ?: "a&&href"),
                        field("选集链接加后缀", "epiurl_suffix"),
                    )
                    if (episodeTitle.isEmpty() || !MediaRules.resourceAllowed(
                            url,
                            fixture,
                        )
                    ) return@mapNotNull null
                    Episode(episodeTitle, url, !forceDirect || MediaRules.entry(url, fixture) == null)
                }
                .distinctBy(Episode::url).let { if (reverse) it.reversed() else it }
            // Groups with no episodes are dropped. The fallback name counts every group, so the
            // third group is named "线路3" even if an earlier group was dropped.
            if (episodes.isEmpty()) null else Line(sources.getOrNull(index)?.takeIf(
                String::isNotBlank,
            ) ?: "线路${index +
                1}", episodes)
        }.filterNotNull()
        val focusCover = Web.absolute(id, cover).takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty()
        return Movie(id, title, "", focusCover, "", plot.trim(), lines)
    }

    /**
     * A URL that is already a media entry is returned as is. Otherwise the page is fetched, with a
     * failed fetch giving null, and the extracted stream URL is kept only if MediaRules recognises
     * it.
     */
    override fun resolve(url: String): String? {
        MediaRules.entry(url, fixture)?.let { return url }
        return runCatching { fetch.get(url, headers) }.getOrNull()
            ?.let(
                PlayPage::streamUrl,
            )
            ?.let { Web.absolute(url, it) }?.takeIf { MediaRules.entry(it, fixture) != null }
    }
}
