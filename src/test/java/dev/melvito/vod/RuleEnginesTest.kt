/*
 * Exercises the XBPQ and XYQHiker rule engines, and the Cut and Hiker extraction specs they use,
 * against a fake site held in an in-memory page map. Each test builds an engine from a key-value
 * rule, then calls categories, browse, search, detail and resolve. One Fetcher answers the rule
 * URL with the rule text and every other URL from the map, and it records the headers of each page
 * request in sent.
 */
package dev.melvito.vod

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Loopback origin of every fake page; engine passes true to withRule and Engines.create for these
 * URLs.
 */
private const val H = "http://127.0.0.1:8787"

class RuleEnginesTest {
    /**
     * Headers of the latest page fetch, overwritten on each call.
     */
    private var sent = emptyMap<String, String>()
    private val tiles = """<ul class="v"><li><a href="/y/1.html" title="爱情"><img data-src="/i/1.jpg"></a><span>HD</span></li></ul>"""
    private val pages = mapOf(
        "$H/t/1.html" to """<li><a data-id="/v/1.html"><b>爱情</b><img alt="别名" data-x="/i/1.jpg"></a><em>HD</em></li>""",
        "$H/t/2-2.html" to """<li><a data-id="/v/2.html"><b>剧2</b></a></li>""",
        "$H/s/%E7%88%B1-1.html" to """<p><a data-id="/v/1.html"><b>爱情</b></a></p>""",
        "$H/index.php/ajax/suggest?mid=1&wd=%E7%88%B1&limit=50" to """{"list":[{"id":7,"name":"爱情","pic":"/i/7.jpg"},{"id":8,"name":"无关"}]}""",
        "$H/v/1.html" to """<h1 class="t">爱情 - 站</h1><p>类型：<i>剧情</i>地区：<i>大陆</i>导演：<i>李四</i>主演：<i>张三</i></p>
<div class="d">好看</div><b>更新至2集</b><em>2024</em><li>热门</li><ul class="pl">x</ul><nav><li>线A</li></nav><main><ul class="pl">
<dd data-p="/p/1.html">1<u>第1集</u></dd><dd data-p="/p/2.html">2<u>第2集</u></dd></ul><ul class="pl"><dd data-p="/m/1.m3u8">1<u>第1集</u></dd></ul></main>""",
        "$H/p/1.html" to """<script>var player_aaaa={"url":"\/m\/2.mp4","encrypt":0};</script>""",
        "$H/p/2.html" to """<iframe src="/jx?url=/m/3.m3u8"></iframe>""",
        "$H/c/1/0" to tiles, "$H/c/2/1" to tiles,
        "$H/ys?k=%E7%88%B1&p=1" to """<ol><li><a href="/y/1.html" title="爱情"></a></li></ol>""",
        "$H/y/1.html" to """<h1>爱情</h1><i class="c">剧情</i><i class="y">2024</i><i class="r">大陆</i><i class="a">张三</i><p class="d">好看</p>
<ul class="tab"><li><b>线A</b>9</li></ul><ul class="pl"><li><i>第1集</i><a data-u="1">播</a></li><li><i>第2集</i><a data-u="2">播</a></li></ul>
<ul class="pl"><li><i>第1集</i><a data-u="3">播</a></li></ul>""",
    )

    // Lines of "key value" become the rule file that a type-3 site's ext points at.
    private fun engine(api: String, rule: String): Engine {
        // Each line splits at its first space, so a value may itself hold spaces. The pairs become
        // a flat JSON object of strings, and a repeated key keeps its last value.
        val text = JsonObject(rule.trim().lines().associate { it.trim().substringBefore(' ') to JsonPrimitive(it.trim().substringAfter(' ')) }).toString()
        // The ext points at $H/r.json, which the Fetcher answers with the rule text. The assertion
        // requires no issue and an api reduced to the loopback origin.
        val site = Catalog.sites("""{"sites":[{"key":"k","name":"n","type":3,"api":"$api","ext":"$H/r.json"}]}""", true).single().withRule(text, true)
        assertEquals(null to "$H/", site.issue to site.api)
        return Engines.create(site, object : Fetcher {
            // An unknown URL throws with the URL as its message, so any wrongly built request
            // fails the test and names itself.
            override fun get(url: String, headers: Map<String, String>) = if (url == site.ext) text else { sent = headers; pages[url] ?: error(url) }
        }, true)
    }

    private val xbpq = """主页url $H/
        请求头 X-K$1
        分类 电影$1#剧集$2
        分类url /t/{cateId}-{catePg}{year}.html[firstPage=/t/{cateId}.html]
        数组 <li&&</li>
        标题 <b>&&</b>
        链接 data-id="&&"
        图片 data-x="&&"
        副标题 <em>&&</em>
        搜索url /s/{wd}-{pg}.html
        搜索数组 <p&&</p>
        影片类型 类型：<i>&&</i>
        影片地区 地区：<i>&&</i>
        导演 导演：<i>&&</i>
        主演 主演：<i>&&</i>
        简介 class="d">&&<
        状态 <b>&&</b>
        影片年代 <em>&&</em>
        直接播放 1
        播放二次截取 <main>&&</main>
        播放数组 class="pl"&&</ul>
        线路二次截取 <nav>&&</nav>
        线路数组 <li&&</li>
        播放列表 <dd&&</dd>
        播放标题 <u>&&</u>
        播放链接 data-p="&&"
        跳转播放链接 jx?url=&&""""

    private val cats = listOf(Category("1", "电影"), Category("2", "剧集"))

    @Test fun xbpqListsAndSearches() {
        val a = engine("csp_XBPQ", xbpq)
        // This rule lists names and ids under separate & lists instead of name$id pairs, and sets
        // search mode 0.
        val b = engine("csp_XBPQ", """分类 电影&剧集
            分类值 1&2
            分类url $H/t/{cateId}.html
            数组 <li&&</li>
            链接 data-id="&&"
            搜索模式 0
            搜索url /s/{wd}-{pg}.html""")
        assertEquals(cats to cats, a.categories() to b.categories())
        // Page 1 uses the firstPage template, giving /t/1.html for the first category, and {year}
        // is left empty. The link and image resolve against H, and the <em> text HD fills the
        // fifth field.
        assertEquals(MoviePage(listOf(Movie("$H/v/1.html", "爱情", "", "$H/i/1.jpg", "HD", "", listOf())), true), a.browse(1))
        assertEquals("1", sent["X-K"])
        // Page 2 of category 2 uses the main template, /t/2-2.html.
        assertEquals(listOf("$H/v/2.html") to true, a.browse(2, "2").let { it.movies.map(Movie::id) to it.hasMore })
        // The keyword is percent-encoded as UTF-8 into /s/%E7%88%B1-1.html, and only the <p>
        // blocks matched by 搜索数组 are read.
        assertEquals(listOf("爱情") to true, a.search("爱", 1).let { it.movies.map(Movie::name) to it.hasMore })
        // With no 标题 rule, the name falls back to the image's alt text.
        assertEquals("别名", b.browse(1).movies[0].name)
        // Search mode 0 reads the JSON suggest endpoint instead. Id 7 becomes $H/v/7.html, and the
        // item 无关, which lacks the keyword, is dropped. This page reports no more results.
        assertEquals(MoviePage(listOf(Movie("$H/v/7.html", "爱情", "", "$H/i/7.jpg", "", "", listOf())), false), b.search("爱", 1))
    }

    @Test fun xbpqDetailAndResolve() {
        val a = engine("csp_XBPQ", xbpq)
        // Status comes from the first <b> and year from <em>. Content is the 简介 text, a newline,
        // then the four labelled fields joined by two spaces. 播放二次截取 limits play lists to <main>,
        // so the stray ul.pl before it is skipped. The second list has no title left in <nav>, so
        // it is named 线路2. Episode flags are true for page links and false for the .m3u8.
        assertEquals(Movie("$H/v/1.html", "爱情", "2024", "", "更新至2集", "好看\n类型：剧情  地区：大陆  导演：李四  主演：张三", listOf(
            Line("线A", listOf(Episode("第1集", "$H/p/1.html", true), Episode("第2集", "$H/p/2.html", true))),
            Line("线路2", listOf(Episode("第1集", "$H/m/1.m3u8", false))))), a.detail("$H/v/1.html"))
        // resolve returns a media URL unchanged, reads player_aaaa from p/1, and takes the
        // iframe's jx?url= value from p/2, each made absolute against H.
        assertEquals(listOf("$H/m/1.m3u8", "$H/m/2.mp4", "$H/m/3.m3u8"), listOf("m/1.m3u8", "p/1.html", "p/2.html").map { a.resolve("$H/$it") })
    }

    @Test fun xyqChineseAndEnglishKeys() {
        // Each line holds a Chinese key, an English key and a value. The loop builds the rule once
        // from each key set and expects the same results.
        val rule = """首页推荐链接 homeUrl $H/
            请求头参数 Headers X-K$1
            分类链接 class_url /c/{cateId}/{catePg}{area}
            分类名称 class_name 电影&剧集
            分类名称替换词 class_value 1&2
            分类起始页码 firstpage 0
            分类列表数组规则 cat_arr_rule ul.v&&li
            分类片单标题 cat_title a&&title
            分类片单链接 cat_url a&&href
            分类片单图片 cat_pic img&&data-src
            分类片单副标题 cat_subtitle span&&Text
            搜索链接 search_url /ys?k={wd}&p={pg}
            搜索列表数组规则 sea_arr_rule ol&&li
            搜索片单标题 sea_title a&&title
            搜索片单链接 sea_url a&&href
            类型详情 proj_cate .c&&Text
            年代详情 proj_year .y&&Text
            地区详情 proj_area .r&&Text
            演员详情 proj_actor .a&&Text
            简介详情 proj_plot .d&&Text
            线路列表数组规则 tab_arr_rule .tab&&li
            线路标题 tab_title b&&Text
            播放列表数组规则 list_arr_rule .pl
            选集列表数组规则 epi_arr_rule li
            选集标题 epi_title i&&Text
            选集链接 epi_url a&&data-u
            选集链接加前缀 epiurl_prefix /p/
            选集链接加后缀 epiurl_suffix .html
            是否反转选集序列 epi_reverse 1""".lines().map { it.trim().split(' ') }
        for (i in 0..1) {
            val x = engine("csp_XYQHiker", rule.joinToString("\n") { it[i] + " " + it[2] })
            assertEquals(cats, x.categories())
            assertEquals(MoviePage(listOf(Movie("$H/y/1.html", "爱情", "", "$H/i/1.jpg", "HD", "", listOf())), true), x.browse(1))
            // firstpage 0 shifts page numbers down by one, so browse(1) hit /c/1/0 and browse(2,
            // "2") hits /c/2/1.
            assertEquals("1" to true, sent["X-K"] to x.browse(2, "2").hasMore)
            assertEquals(listOf("爱情"), x.search("爱", 1).movies.map(Movie::name))
            // epi_reverse flips the episode order, and the prefix and suffix wrap each data-u into
            // /p/N.html. Content is the plot, a newline, then category, year, area and actor text
            // joined by two spaces with no labels.
            assertEquals(Movie("$H/y/1.html", "爱情", "", "", "", "好看\n剧情  2024  大陆  张三", listOf(
                Line("线A", listOf(Episode("第2集", "$H/p/2.html", true), Episode("第1集", "$H/p/1.html", true))),
                Line("线路2", listOf(Episode("第1集", "$H/p/3.html", true))))), x.detail("$H/y/1.html"))
            assertEquals(listOf("$H/m/1.m3u8", "$H/m/2.mp4"), listOf("m/1.m3u8", "p/1.html").map { x.resolve("$H/$it") })
        }
    }

    @Test fun cutSpecs() {
        fun v(spec: String, html: String) = Cut.of(spec)!!.value(html)
        // A single * lets the start match <i>ac> and yields no, while ** yields the yes after <i
        // c>.
        assertEquals("no" to "yes", v("<i*c>&&<", "<i>ac>no<i c>yes<") to v("<i**c>&&<", "<i>ac>no<i c>yes<"))
        // A blank match is skipped in favour of the next one.
        assertEquals("2", v("<b>&&</b>", "<b> </b><b>2</b>"))
        // A prefix before + is prepended only when the cut finds something, and an escaped \+ is a
        // literal plus.
        assertEquals(listOf("/v/7", "", "1"), listOf(v("/v/+id=&&;", "id=7;"), v("/v/+id=&&;", "x"), v("x\\+&&;", "x+1;")))
        // By default the value is tag-stripped with entities decoded. Passing false keeps the
        // inner HTML, trimmed.
        assertEquals("A & B" to "<i>A</i>", v("<p>&&</p>", "<p><i>A</i> &amp; B</p>") to Cut.of("<p>&&</p>")!!.value("<p> <i>A</i></p>", false))
        // The [替换：...] suffix applies x>>y and z>>空 in turn, and 空 turns z into the empty string.
        assertEquals("y1", v("<b>&&</b>[替换：x>>y#z>>空]", "<b>xz1</b>"))
        assertEquals("爱" to "http", v("urlDecode(u=&&;)", "u=%E7%88%B1;") to v("Base64(b=&&;)", "b=aHR0cA==;"))
        // list keeps blocks that contain a or b and drops those that contain c.
        assertEquals(listOf("<li>a</li>", "<li>b</li>"), Cut.of("<li&&</li>[包含:a#b][不包含:c]")!!.list("<li>a</li><li>ac</li><li>b</li><li>d</li>"))
    }

    @Test fun hikerPaths() {
        val d = Jsoup.parse("<ul><li><a href=/1 title=A>a</a></li><li><a href=/2>b</a></li><li>c</li></ul>")
        // A trailing ,1 on the last step still yields all three li, and a missing selector gives
        // an empty list.
        assertEquals(3 to 0, Hiker.list(d, "ul&&li,1").size to Hiker.list(d, "ol&&li").size)
        // Negative indexes count from the end. || tries alternatives left to right, passing over
        // an out-of-range index and a text emptied by !b. href on an li that has none reads /1
        // from its first link. Html gives inner HTML.
        assertEquals(listOf("c", "/2", "A", "/1", "<a href=\"/2\">b</a>"), listOf("li,-1&&Text", "li,-2&&a&&href",
            "li,5&&Text||li,1&&Text!b||li&&a&&title", "li&&href", "li,1&&Html").map { Hiker.value(d, it) })
    }
}
