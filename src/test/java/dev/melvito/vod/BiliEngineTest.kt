/*
 * Drives the BILI engine with canned answers picked by URL substring. Categories come from the
 * site's ext classes, listing and search go through signed type searches, and detail pages resolve
 * through playurl to a DASH data URL or the first durl. The test recomputes w_rid with the mixin
 * key expected from the nav keys.
 */
package dev.melvito.vod

import java.security.MessageDigest
import kotlin.math.abs
import org.junit.Assert.*
import org.junit.Test

class BiliEngineTest {
    private val asked = mutableListOf<String>()
    private val ans = mutableMapOf(
        "spi" to """{"code":0,"data":{"b_3":"x","b_4":"y"}}""",
        "nav" to """{"code":-101,"data":{"wbi_img":{"img_url":"https://i0.hdslb.com/bfs/wbi/7cd084941338484aae1ad9425b84077c.png","sub_url":"https://i0.hdslb.com/bfs/wbi/4932caff0ff746eab6f01bf08b70ac45.png"}}}""",
        "type?" to """{"code":0,"data":{"numPages":2,"result":[{"bvid":"BV1xx411c7mD","title":"<em>A</em>"}]}}""",
        "view" to """{"code":0,"data":{"title":"T","pages":[{"cid":11,"part":"one"},{"cid":22}]}}""",
    )
    private val engine = Engines.create(
        Site("b", "B", "", true, kind = SiteKind.BILI,
            ext = """{"classes":[{"type_id":"动画","type_name":"Anime"},{"type_id":"游戏","type_name":"Game"}]}"""),
        object : Fetcher {
            override fun get(url: String, headers: Map<String, String>) =
                asked.add(url).let { ans.entries.first { url.contains(it.key) }.value }
        }, false)

    @Test fun listsThroughSignedSearch() {
        assertEquals(listOf(Category("动画", "Anime"), Category("游戏", "Game")), engine.categories())
        val first = engine.browse(1)
        assertEquals(listOf("BV1xx411c7mD" to "A"), first.movies.map { it.id to it.name })
        assertTrue(first.hasMore)
        assertFalse(engine.browse(2, "游戏").hasMore)
        assertEquals(1, engine.search("a (b)", 1).movies.size)
        // These are, in order, browse page 1 (first class, 动画), browse page 2 of 游戏, and the
        // search.
        val s = asked.filter { "type?" in it }
        assertTrue(s[0].contains("?keyword=%E5%8A%A8%E7%94%BB&page=1&"))
        assertTrue(s[1].contains("?keyword=%E6%B8%B8%E6%88%8F&page=2&"))
        val q = s[2].substringAfter('?').substringBefore("&w_rid=")
        val wts = q.substringAfterLast('=').toLong()
        // The parentheses in "a (b)" are dropped and the space becomes %20. The keys come sorted,
        // with wts last.
        assertEquals("keyword=a%20b&page=1&search_type=video&wts=$wts", q)
        // wts is the current time in seconds.
        assertTrue(abs(System.currentTimeMillis() / 1000 - wts) < 100)
        val md5 = MessageDigest.getInstance("MD5").digest((q + "ea1db124af3c7062474693fa704f4ff8").toByteArray())
        assertTrue(s[2].endsWith("&w_rid=" + md5.joinToString("") { "%02x".format(it) }))
    }

    @Test fun detailPagesResolveToDashOrDurl() {
        val v = "https://www.bilibili.com/video/BV1xx411c7mD?p="
        val m = engine.detail("BV1xx411c7mD")!!
        // A page without "part" is named P plus its number. Each episode URL carries p and cid and
        // needs resolving.
        assertEquals(listOf(Line("哔哩哔哩", listOf(Episode("one", v + "1&cid=11", true), Episode("P2", v + "2&cid=22", true)))), m.lines)
        ans["playurl"] = """{"code":0,"data":{"dash":{"duration":9,"video":[
            {"baseUrl":"https://v.example/avc.m4s","codecs":"avc1.64","bandwidth":1},{"baseUrl":"https://v.example/hev.m4s","codecs":"hev1"}],
            "audio":[{"baseUrl":"https://v.example/a.m4s","codecs":"mp4a"}]}}}"""
        val mpd = BiliDash.fromDataUrl(engine.resolve(v + "2&cid=22")!!)!!
        // The hev1 stream is dropped from the manifest.
        assertTrue("avc.m4s" in mpd && "a.m4s" in mpd && "hev" !in mpd)
        assertTrue(asked.last().contains("?bvid=BV1xx411c7mD&cid=22&"))
        ans["playurl"] = """{"code":0,"data":{"durl":[{"url":"https://v.example/1.mp4"},{"url":"https://v.example/2.mp4"}]}}"""
        // With durl and no dash, the first URL is returned.
        assertEquals("https://v.example/1.mp4", engine.resolve(v + "1&cid=11"))
    }

    @Test fun errors() {
        // A malformed bvid, and a search answer with code -412, both throw.
        assertThrows(IllegalArgumentException::class.java) { engine.detail("BV123") }
        ans["type?"] = """{"code":-412}"""
        assertThrows(IllegalArgumentException::class.java) { engine.search("x", 1) }
    }
}
