/*
 * Drives AppYsEngine through Engines.create, from a type 3 csp_AppYsV2 site. The fetcher records
 * each URL and answers with the first canned body whose key the URL contains. The second test
 * shows that private addresses are refused before anything is fetched.
 */
package dev.melvito.vod

import org.junit.Assert.*
import org.junit.Test

class AppYsEngineTest {
    private val asked = mutableListOf<String>()
    /**
     * pagecount 2 means page 1 has more and page 2 does not.
     */
    private val page = """{"code":1,"pagecount":2,"list":[{"vod_id":7,"vod_name":"M"}]}"""
    private val ans = mapOf(
        "nav" to """{"code":1,"list":[{"type_id":1,"type_name":"电影"},{"type_id":2,"type_name":"剧集"}]}""",
        "video?" to page, "search?" to page,
        "video_detail" to """{"code":1,"data":{"vod_id":7,"vod_name":"M","vod_play_from":"L1$$${'$'}L2",
            "vod_play_url":"第1集${'$'}https://v.example/1.m3u8#第2集${'$'}https://v.example/p/2.html$$${'$'}HD${'$'}https://v.example/h.mp4"}}""",
        "p/2" to """<script>var player_aaaa={"url":"https:\/\/v.example\/2.m3u8"};</script>""",
    )

    private fun engine(ext: String): Engine {
        val site = Catalog.sites("""{"sites":[{"key":"a","name":"A","type":3,"api":"csp_AppYsV2","ext":"$ext"}]}""", false).single()
        return Engines.create(site, object : Fetcher {
            override fun get(url: String, headers: Map<String, String>) =
                asked.add(url).let { ans.entries.first { url.contains(it.key) }.value }
        }, false)
    }

    @Test fun readsTheAppApi() {
        val e = engine("https://app.example/api.php/app/")
        assertEquals(listOf(Category("1", "电影"), Category("2", "剧集")), e.categories())
        // Browsing without a category asks nav again and uses category 1, which is why "nav"
        // appears twice below.
        assertEquals(MoviePage(listOf(Movie("7", "M", "", "", "", "", emptyList())), true), e.browse(1))
        assertFalse(e.browse(2, "2").hasMore)
        assertEquals("7", e.search("甲 乙", 1).movies.single().id)
        // The search word is form-encoded, so the space becomes '+'.
        assertEquals(listOf("nav", "nav", "video?tid=1&pg=1", "video?tid=2&pg=2", "search?text=%E7%94%B2+%E4%B9%99&pg=1"),
            asked.map { it.removePrefix("https://app.example/api.php/app/") })
        assertEquals(listOf(
            Line("L1", listOf(Episode("第1集", "https://v.example/1.m3u8"), Episode("第2集", "https://v.example/p/2.html", true))),
            Line("L2", listOf(Episode("HD", "https://v.example/h.mp4")))), e.detail("7")!!.lines)
        assertEquals("https://v.example/1.m3u8", e.resolve("https://v.example/1.m3u8"))
        // The page is fetched, and the player url is read from it with its escaped slashes undone.
        assertEquals("https://v.example/2.m3u8", e.resolve("https://v.example/p/2.html"))
    }

    @Test fun refusesADisallowedAddress() {
        val e = engine("http://192.168.1.2/api.php/app/")
        assertThrows(IllegalArgumentException::class.java) { e.categories() }
        assertNull(e.resolve("http://10.0.0.1/p/2.html"))
        // No URL was recorded, so both refusals happened before the fetcher was called.
        assertTrue(asked.isEmpty())
    }
}
