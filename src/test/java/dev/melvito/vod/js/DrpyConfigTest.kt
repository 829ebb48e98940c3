/*
 * Verifies how DrpyConfig.type3Sites picks and classifies the type-3 sites of a config, resolving
 * relative api and ext paths against the config URL.
 */
package dev.melvito.vod.js

import org.junit.Assert.*
import org.junit.Test

class DrpyConfigTest {
    @Test fun type3Sites() {
        val cfg = """{"sites":[{"key":"d","name":"D","type":3,"api":"./lib/drpy2.min.js?v=1","ext":"./js/d.js","searchable":0},
            {"key":"o","type":3,"api":"https://x.example.com/other.js"},{"key":"j","type":3,"api":"csp_Jar"},
            {"key":"b","type":3,"api":"drpy2.js","ext":"http://127.0.0.1/x.js"},{"key":"h","type":3,"api":"csp_H","hide":1},
            {"key":"c","type":1,"api":"https://c.example.com/api.php"}]}"""
        // Only four sites come back. A missing name defaults to the key, and searchable 0 becomes
        // false. A csp_ api is JAR, and a drpy2 api with a loopback ext is BAD_ADDRESS. The hidden
        // site and the type-1 site are left out.
        assertEquals(listOf(Type3Site("d", "D", Type3Kind.DRPY2, "https://cfg.example.com/tv/lib/drpy2.min.js?v=1",
            "https://cfg.example.com/tv/js/d.js", false), Type3Site("o", "o", Type3Kind.OTHER_JS),
            Type3Site("j", "j", Type3Kind.JAR), Type3Site("b", "b", Type3Kind.BAD_ADDRESS)),
            DrpyConfig.type3Sites(cfg, "https://cfg.example.com/tv/config.json"))
        // A loopback config URL is refused outright.
        assertThrows(IllegalArgumentException::class.java) { DrpyConfig.type3Sites(cfg, "http://127.0.0.1/c.json") }
    }
}
