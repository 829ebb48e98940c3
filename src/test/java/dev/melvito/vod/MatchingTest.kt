/*
 * Tests how Matching reduces titles to comparable keys, reads episode numbers from titles, and
 * maps an episode onto a list of titles.
 */
package dev.melvito.vod

import dev.melvito.vod.Matching.episodeIndex
import org.junit.Assert.*
import org.junit.Test

class MatchingTest {
    @Test fun showKeys() {
        assertEquals("庆余年", Matching.showKey("《庆余年》 国语 HD"))
        assertTrue(Matching.sameShow("Game of Thrones: 中字", "game-of thrones"))
        assertFalse(Matching.sameShow("！！", "？"))
    }

    @Test fun numbers() = assertEquals(listOf(12, 12, 5, 3, 7, null, null, null, null),
        listOf("第12集", "第十二集", "EP05", "S01E03", "07", "2024", "1080P", "预告 03", "蓝光4K").map(Matching::episodeNumber))

    @Test fun indexes() {
        val list = listOf("片头 HD", "第2集", "第三集")
        // A title match wins first, then the parsed number (EP3 gives index 2). With neither, the
        // given index 1 is kept only while the count 3 equals the list size.
        assertEquals(0, episodeIndex("片头", 2, 3, list))
        assertEquals(2, episodeIndex("EP3", 0, 3, list))
        assertEquals(1, episodeIndex("尾声", 1, 3, list))
        assertNull(episodeIndex("尾声", 1, 4, list))
    }
}
