/*
 * Tests Catalog.sites, which turns a config into Site records, Catalog.page, which turns a CMS
 * answer into a MoviePage, and Categories.cms. j swaps single quotes for double quotes, so the
 * JSON can be written inline.
 */
package dev.melvito.vod

import dev.melvito.vod.SiteIssue.*
import dev.melvito.vod.SiteKind.*
import org.junit.Assert.*
import org.junit.Test

class CatalogTest {
    private fun j(s: String) = s.replace('\'', '"')

    @Test fun sitesGiveKindApiExtAndIssue() {
        val c = "https://c.com/d/"
        val m = "https://m.com/api.php/provide/vod/"
        val cms = "'type':1,'api':'$m'"
        // A leading BOM is accepted. The config URL c + "tv.json" is the base that relative paths
        // resolve against.
        val s = Catalog.sites("\uFEFF" + j("""{'spider':'./s.jar;md5;ab','sites':[{'key':'h','name':'H',$cms,'hide':1},
{'key':'d','name':'D',$cms},{'key':'d','name':'E',$cms},{'key':'m','name':'M',$cms,'searchable':0},{'key':'e','name':'E',$cms,'ext':'x'},
{'key':'u','name':'U','type':3,'api':'x.py'},{'key':'a','name':'A','type':3,'api':'csp_AppYsV2','ext':'https://a.com/api.php/app/'},
{'key':'x','name':'X','type':3,'api':'csp_XBPQ','ext':{'主页url':'https://x.com/v/'}},{'key':'y','name':'Y','type':3,'api':'csp_XYQHiker','ext':'./y.json'},
{'key':'b','name':'B','type':3,'api':'csp_Bili','ext':'https://b.com/b.json'},{'key':'js','name':'JS','type':3,'api':'./lib/drpy2.min.js','ext':'./a.js'},
{'key':'j','name':'J','type':3,'api':'csp_Demo','ext':'./e.json'},{'key':'p','name':'P','type':3,'api':'csp_PushGuard'},
{'key':'l','name':'直播|L','type':3,'api':'csp_Tv','jar':'https://o.com/o.jar'}]}"""), false, c + "tv.json")
        // Expected: hidden 'h' is dropped, and both 'd' sites stay with KEY. searchable 0 gives
        // false, and ext on a CMS site gives EXTENSION. XBPQ's api is the origin of 主页url. JS and
        // JAR exts join resolved parts with newlines. A site's own jar replaces the spider, and
        // 'p' and 'l' get FORM.
        assertEquals(listOf(Site("d", "D", m, true, KEY), Site("d", "E", m, true, KEY), Site("m", "M", m, false),
            Site("e", "E", m, true, EXTENSION), Site("u", "U", "x.py", true, PLUGIN),
            Site("a", "A", "https://a.com/api.php/app/", true, null, APPYS, "https://a.com/api.php/app/"),
            Site("x", "X", "https://x.com/", true, null, XBPQ, j("{'主页url':'https://x.com/v/'}")),
            Site("y", "Y", c + "y.json", true, null, XYQ, c + "y.json"),
            Site("b", "B", "https://b.com/b.json", true, null, BILI, "https://b.com/b.json"),
            Site("js", "JS", c + "a.js", true, null, JS, "${c}lib/drpy2.min.js\n${c}a.js"),
            Site("j", "J", c + "s.jar", true, null, JAR, "${c}s.jar;md5;ab\ncsp_Demo\n${c}e.json"),
            Site("p", "P", c + "s.jar", true, FORM, JAR, "${c}s.jar;md5;ab\ncsp_PushGuard\n"),
            Site("l", "直播|L", "https://o.com/o.jar", true, FORM, JAR, "https://o.com/o.jar\ncsp_Tv\n")), s)
    }

    @Test fun pageGivesMoviesAndLines() {
        val raw = j("{'code':1,'pagecount':3,'list':[{'vod_id':12,'vod_name':'A','vod_year':2020,'vod_pic':'https://p.com/a.jpg'," +
            "'vod_pic_slide':'https://p.com/w.jpg','vod_play_from':'m3\$\$\$web','vod_play_url':'1\$https://v.com/1.m3u8#2\$https://v.com/2.mp4#x" +
            "\$\$\$官\$https://www.iqiyi.com/v.html#片\$https://x.com/p/1'},{'vod_id':'b','vod_name':'B','vod_pic':'https://p.com/b.jpg'," +
            "'vod_pic_slide':'https://p.com/b.jpg'},{'vod_id':1.5,'vod_name':'C'},{'vod_id':'12','vod_name':'D'}]}")
        // Expected with details: "x" (no '$') and the first web episode are dropped, and the kept
        // page episode is flagged. C (id 1.5) and D (repeated id 12) are left out. B's slide
        // equals its pic, so it is not kept. Page 1 of 3 has more.
        assertEquals(MoviePage(listOf(Movie("12", "A", "2020", "https://p.com/a.jpg", "", "", listOf(
            Line("m3", listOf(Episode("1", "https://v.com/1.m3u8"), Episode("2", "https://v.com/2.mp4"))),
            Line("web", listOf(Episode("片", "https://x.com/p/1", true)))), "https://p.com/w.jpg"),
            Movie("b", "B", "", "https://p.com/b.jpg", "", "", listOf())), true), Catalog.page(raw, 1, false, true))
        // Page 3 of 3 has no more, and without details no lines are parsed.
        Catalog.page(raw, 3, false).let { assertFalse(it.hasMore); assertEquals(listOf<Line>(), it.movies[0].lines) }
        // Code 0, or a row without vod_name, throws.
        for (bad in listOf("{'code':0,'list':[]}", "{'code':1,'list':[{'vod_id':1}]}"))
            assertThrows(IllegalArgumentException::class.java) { Catalog.page(j(bad), 1, false) }
    }

    @Test fun cmsCategories() {
        // Numeric ids become strings, entities are decoded, and id/name keys are also read. The
        // repeated id 1 and the id "null" are dropped.
        assertEquals(listOf(Category("1", "电影"), Category("2", "<剧>"), Category("3", "综艺")), Categories.cms(j("{'class':[{'type_id':1," +
            "'type_name':'电影'},{'type_id':'2','type_name':'&lt;剧&gt;'},{'id':'3','name':'综艺'},{'type_id':'1','type_name':'重'},{'type_id':'null','type_name':'空'}]}")))
        // Malformed JSON gives an empty list instead of throwing.
        assertEquals(listOf<Category>(), Categories.cms("["))
    }
}
