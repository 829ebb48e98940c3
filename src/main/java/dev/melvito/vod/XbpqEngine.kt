/*
 * Interprets a JSON rule of Cut expressions and values to list, search and describe a video site's
 * titles and to resolve episode pages into stream addresses. Rule keys are read through `field`
 * with alternative names. When a key is absent, built-in default expressions are tried in order.
 * Every request passes through `get`, which checks `MediaRules.resourceAllowed` first. Extracted
 * addresses are made absolute against `home` or the page address and checked again before they are
 * kept. `detail` pairs source blocks with line titles by index to build the play lines.
 */
package dev.melvito.vod

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A rule owns scalar values or extraction expressions; this engine interprets them, falling back to
 * built-in defaults for the movie-list, source and source-title structure.
 */
class XbpqEngine(private val rule: JsonObject, private val fetch: Fetcher, private val fixture: Boolean) : Engine {
    /**
     * Only the text before ";;" is kept. If neither key is set this is empty, and `browse` then
     * returns an empty page.
     */
    private val categoryUrl = (field("分类url", "分类链接") ?: "").substringBefore(";;")
    // The rule's home address, or the origin of the category address when the rule has none.
    private val home = field("主页url", "首页推荐链接", "网站地址")?.substringBefore(";;")?.trim()?.trimEnd('/') ?: Web.origin(categoryUrl)
    /**
     * Built once at construction, so every request made through `get` sends the same headers.
     */
    private val headers = Web.headers(field("请求头", "请求头参数"), "$home/")
    /**
     * Takes the first non-blank entry of 分类 split on '#' or '&'. For "电影$1" the value is "1".
     * Without '$', the first entry of 分类值 is used if set, otherwise the entry itself. `browse`
     * uses it when no category is given.
     */
    private val firstCategory = (field("分类") ?: "").split('#', '&').firstOrNull { it.isNotBlank() }.orEmpty().let {
        if ('$' in it) it.substringAfter('$')
        else field("分类值")?.split('#', '&')?.first() ?: it
    }

    /**
     * Tried in order by `items` when the rule has no list expression. The first one that matches
     * anything supplies all the items.
     */
    private val listDefaults = listOf(
        "class=\"stui-vodlist__box&&</div>",
        "class=\"myui-vodlist__box&&</div>",
        "class=\"module-item-pic\"&&</div>",
        "class=\"stui-vodlist__thumb&&/a>",
        "class=\"myui-vodlist__thumb&&/a>",
        "mo-situ-pics&&</li>",
        "class=\"hl-item-thumb&&</a>",
        "<a class=\"module-poster-item&&</a>",
        "<a href=\"*\" class=\"module-card-item-poster&&</a>",
    )

    /**
     * A default is accepted only when its match count equals the number of source blocks, so each
     * title lines up with its source by index.
     */
    private val lineDefaults = listOf(
        "module-tab-item&&</div>",
        "module-tab-item&&</small>",
        "playfrom*>&&</div>",
        "\"tab\"*>&&<",
        "\"hl-text-site\">&&<",
        "channelname*>&&</a>",
        "tabs-play*>&&</span>",
    )

    /**
     * Used in order by `lines` when 播放数组 is absent. The first one with any match wins.
     */
    private val blockDefaults = listOf(
        "hl-sort-list&&</ul>",
        "sort-list clearfix&&</ul>",
        "id=\"hl-plays-list&&</ul>",
        "id=\"con_playlist&&</ul>",
        "<ul class=\"stui-play*list&&</ul>",
        "<ul class=\"myui-play*list&&</ul>",
        "<ul class=\"stui-content*playlist&&</ul>",
        "<ul class=\"content*playlist clearfix\"&&</ul>",
        "<div class=\"stui-content*playlist&&</div>",
        "<ul class=\"myui-content*list&&</ul>",
        "<ul id=\"playsx\"&&</ul>",
        "class=\"module-play-list-content&&</div>",
        "class=\"module-blocklist&&</div>",
    )

    /**
     * Keys act as aliases in priority order. Non-primitive values, JSON null and blank strings are
     * all skipped.
     */
    private fun field(vararg names: String): String? =
        names.firstNotNullOfOrNull { name -> (rule[name] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } }

    private fun get(url: String): String {
        // Throws IllegalArgumentException before any request is made for a disallowed address.
        require(MediaRules.resourceAllowed(url, fixture)) { "address not allowed: $url" }
        return fetch.get(url, headers)
    }

    /**
     * Substitutes each named placeholder, then strips any that are left.
     * "/t/{cateId}-{catePg}{year}.html" with cateId=1 and catePg=2 becomes "/t/1-2.html".
     */
    private fun fill(template: String, vararg values: Pair<String, String>): String =
        values.fold(template) { text, (name, value) -> text.replace("{$name}", value) }
            .replace(Regex("\\{\\w+\\}"), "")

    /**
     * A rule expression that parses is used even if it matches nothing, in which case the defaults
     * are not consulted.
     */
    private fun items(html: String, arrayField: String?, fallback: String? = null): List<String> {
        (arrayField ?: fallback)?.let { Cut.of(it) }?.let { return it.list(html) }
        return listDefaults.asSequence().mapNotNull { Cut.of(it)!!.list(html).takeIf(List<String>::isNotEmpty) }.firstOrNull().orEmpty()
    }

    /**
     * Null fields, unparsable expressions and blank results all move on to the next candidate.
     * Returns an empty string if none yields text.
     */
    private fun firstOf(item: String, fields: List<String?>, plain: Boolean): String =
        fields.firstNotNullOfOrNull { raw -> Cut.of(raw ?: return@firstNotNullOfOrNull null)?.value(item, plain)?.takeIf { it.isNotBlank() } }.orEmpty()

    private fun movies(html: String, search: Boolean): List<Movie> {
        // When searching, a prefixed variant of a field is tried before the plain one.
        fun movieField(key: String) = if (search) field("搜索" + key) ?: field(key) else field(key)
        // When searching, the search-specific item array takes precedence over the general one.
        return items(html, (if (search) field("搜索数组") else null) ?: field("数组")).mapNotNull { item ->
            val name = firstOf(item, listOf(movieField("标题"), "title=\"&&\"", "alt=\"&&\""), true)
            val link = firstOf(item, listOf(movieField("链接"), "href=\"&&\""), false)
            // Items lacking either a name or a link are dropped instead of producing partial
            // entries.
            if (name.isEmpty() || link.isEmpty()) return@mapNotNull null
            val id = Web.absolute("$home/", link)
            if (!MediaRules.resourceAllowed(id, fixture)) return@mapNotNull null
            // A picture address equal to `home` or ending in '/' points at a directory, not an
            // image, so it is discarded.
            val picture = Web.absolute("$home/", firstOf(item, listOf(
                movieField("图片"), "data-original=\"&&\"", "data-src=\"&&\"", "src=\"&&\""), false)).takeIf { it.trimEnd('/') != home && !it.endsWith("/") }.orEmpty()
            val note = firstOf(item, listOf(movieField("副标题"), "class=\"pic-text*>&&<", "note\">&&<", "remarks\">&&<"), true)
            Movie(id, name, "", picture.takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty(), note, "", emptyList())
        }.distinctBy(Movie::id)
    }

    /**
     * Category names and values both come from the rule through `Categories`.
     */
    override fun categories(): List<Category> =
        Categories.rule(field("分类"), field("分类值"))

    override fun browse(page: Int): MoviePage = browse(page, "")

    /**
     * `hasMore` is simply whether this page produced any movies.
     */
    override fun browse(page: Int, category: String): MoviePage {
        if (categoryUrl.isBlank()) return MoviePage(emptyList(), false)
        val url = fill(pageTemplate(categoryUrl, page), "cateId" to category.ifEmpty { firstCategory }, "catePg" to page.toString())
        val movies = movies(get(Web.absolute("$home/", url)), false)
        return MoviePage(movies, movies.isNotEmpty())
    }

    override fun search(word: String, page: Int): MoviePage {
        val encoded = URLEncoder.encode(word, "UTF-8")
        val search = field("搜索url", "search_url")
        // Setting 搜索模式 to "0" forces the suggest endpoint even when a search template exists.
        if (field("搜索模式") != "0" && search != null) {
            // Templates marked ";post" are not requested and give an empty page. More pages are
            // reported only when the template has a {pg} placeholder.
            return search.takeIf { it.contains(";post", ignoreCase = true) }?.let { MoviePage(emptyList(), false) }
                ?: fill(search.substringBefore(";;"), "wd" to encoded, "pg" to page.toString(), "catePg" to page.toString())
                    .let { movies(get(Web.absolute("$home/", it)), true) }
                    .let { MoviePage(it, it.isNotEmpty() && "{pg}" in search) }
        }
        return suggest(word, encoded, page)
    }

    private fun suggest(word: String, term: String, page: Int): MoviePage {
        // The endpoint has a single page, so later pages are empty.
        if (page > 1) return MoviePage(emptyList(), false)
        // Search through the site's suggest endpoint, which has a single page of results.
        val text = get("$home/index.php/ajax/suggest?mid=1&wd=$term&limit=50")
        // A response that is not valid JSON, or lacks a "list" array, gives an empty result.
        val names = runCatching { Rules.parse(text) }.getOrNull()
        val list = names?.get("list") as? JsonArray ?: emptyList()
        val hits = list.filterIsInstance<JsonObject>()
        if (hits.isEmpty()) return MoviePage(emptyList(), false)
        // Without a configured play path, the address layout is taken from the first listed movie.
        val play: (String) -> String = field("搜索后缀")?.let { path -> if (!path.startsWith("/")) "/$path" else path }
            ?.let { path -> { id: String -> home + path + id + ".html" } }
            ?: run {
                // Costs an extra category request. The regex splits "/vod/123.html" into "/vod/",
                // "123" and ".html", so id 45 becomes "/vod/45.html". An example address without
                // digits gives an empty page.
                val example = browse(1).movies.firstOrNull()?.id ?: return MoviePage(emptyList(), false)
                Regex("^(.*\\D)(\\d+)(\\D*)$").find(example)?.let { m ->
                    { id: String -> m.groupValues[1] + id + m.groupValues[3] }
                } ?: return MoviePage(emptyList(), false)
            }
        val movies = hits.mapNotNull { hit ->
            val id = (hit["id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            val name = (hit["name"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            val image = Web.absolute("$home/", (hit["pic"] as? JsonPrimitive)?.contentOrNull ?: "")
            Movie(play(id), name, "", image.takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty(), "", "", emptyList())
        }.filter { MediaRules.resourceAllowed(it.id, fixture) && (it.name.contains(word.trim(), true) || Matching.sameShow(it.name, word)) }
        return MoviePage(movies, false)
    }

    override fun detail(id: String): Movie? {
        val page = get(id)
        // Site suffixes are cut off, so "Foo - Site" and "Foo_Site" both give "Foo". A page with
        // no name yields null.
        val name = firstOf(page, listOf("<h1**>&&</h1>", "og:title\" content=\"&&\"", "<title>&&</title>"), true)
            .substringBefore(" - ").substringBefore("_").trim().takeIf(String::isNotEmpty) ?: return null
        val pic = Web.absolute(id, firstOf(page, listOf("og:image\" content=\"&&\"", "data-original=\"&&\""), false))
        // Each configured field that matches is appended with its label, for example "导演：…".
        val extras = listOf("影片类型" to "类型：", "影片地区" to "地区：", "导演" to "导演：", "主演" to "主演：")
            .mapNotNull { (key, label) -> field(key)?.let { Cut.of(it) }?.value(page)?.takeIf(String::isNotBlank)?.let { "$label$it" } }
        val content = field("简介")?.let { Cut.of(it) }?.value(page) ?: ""
        val description = content.ifBlank { firstOf(page, listOf("og:description\" content=\"&&\""), true) }
            .let { if (extras.isEmpty()) it else "$it\n${extras.joinToString("  ")}" }
        val rating = field("状态")?.let { Cut.of(it) }?.value(page).orEmpty()
        val note = field("影片年代")?.let { Cut.of(it) }?.value(page).orEmpty()
        // The year is kept only when it is at most 8 characters, which rejects larger captured
        // fragments.
        return Movie(id, name, note.takeIf { it.length <= 8 }.orEmpty(), pic.takeIf { MediaRules.resourceAllowed(it, fixture) }.orEmpty(), rating, description.trim(), lines(page, id))
    }

    private fun lines(page: String, base: String): List<Line> {
        val merged = field("直接播放") == "1"
        // An optional first cut narrows the page before the source blocks are searched.
        val chosen = field("播放二次截取")?.let { Cut.of(it) }?.value(page, false)?.takeIf { it.isNotBlank() } ?: page
        val sources = field("播放数组")?.let { Cut.of(it)!!.list(chosen) }
            ?: blockDefaults.asSequence().mapNotNull { Cut.of(it)!!.list(chosen).takeIf(List<String>::isNotEmpty) }.firstOrNull()
            ?: emptyList()
        if (sources.isEmpty()) return emptyList()
        val scope = field("线路二次截取")?.let { Cut.of(it) }?.value(page, false)?.takeIf(String::isNotBlank) ?: page
        val titleCut = Cut.of(field("线路标题") ?: ">&&<")!!
        // The rule's line array is used regardless of how many titles it finds, and only the
        // defaults must match the source count.
        val heads = field("线路数组")?.let { Cut.of(it)!!.list(scope) }
            ?: lineDefaults.asSequence().mapNotNull { Cut.of(it)!!.list(scope).takeIf { heads -> heads.size == sources.size } }.firstOrNull().orEmpty()
        val titles = heads.map(titleCut::value)
        val entrySection = field("播放列表") ?: "<a&&/a>"
        val entryName = Cut.of(field("播放标题") ?: ">&&<")!!
        val entryLink = Cut.of(field("播放链接")?.removePrefix("") ?: "href=\"&&\"")!!
        return sources.mapIndexedNotNull { index, source ->
            val episodes = Cut.of(entrySection)!!.list(source).mapNotNull { block ->
                val name = entryName.value(block)?.takeIf(String::isNotBlank) ?: Web.text(block)
                val link = Web.absolute(base, entryLink.value(block, false))
                if (name.isEmpty() || !MediaRules.resourceAllowed(link, fixture)) null
                else Episode(name, link, !(merged && MediaRules.entry(link, fixture) != null))
            }.distinctBy(Episode::url)
            // Unnamed lines fall back to "线路" plus the source's position, so the third source
            // becomes "线路3". Sources without episodes are dropped without renumbering the others.
            if (episodes.isNotEmpty()) Line(titles.getOrNull(index)?.takeIf(String::isNotBlank) ?: ("线路" + (index + 1)), episodes) else null
        }
    }

    override fun resolve(url: String): String? {
        // An address that is already a media entry is returned without fetching it.
        MediaRules.entry(url, fixture)?.let { return url }
        val page = get(url)
        val stream = field("跳转播放链接")?.let { Cut.of(it) }?.value(page, false)?.takeIf(String::isNotBlank) ?: PlayPage.streamUrl(page)
        // The extracted address is returned only if, once made absolute, it is a media entry.
        // Otherwise the result is null.
        return stream?.let { Web.absolute(url, it) }?.takeIf { MediaRules.entry(it, fixture) != null }
    }
}
