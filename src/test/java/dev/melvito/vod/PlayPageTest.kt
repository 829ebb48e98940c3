/*
 * Tests PlayPage.streamUrl, which reads the url from a page's player_aaaa script object and
 * decodes it according to its encrypt field.
 */
package dev.melvito.vod

import java.util.Base64
import org.junit.Assert.*
import org.junit.Test

class PlayPageTest {
    private fun url(raw: String, encrypt: Any) =
        PlayPage.streamUrl("<script>var player_aaaa={\"url\":\"$raw\",\"encrypt\":$encrypt}</script>")

    @Test fun streamUrls() {
        val escaped = "https%3A%2F%2Fv.example.com%2F%u7B2C%201.m3u8"
        // encrypt 0 only unescapes \/. With 1 the value is also URL-decoded, %uXXXX included. With
        // 2, here given as a string, it is Base64-decoded first.
        assertEquals("https://v.example.com/1.m3u8", url("https:\\/\\/v.example.com\\/1.m3u8", 0))
        assertEquals("https://v.example.com/第 1.m3u8", url(escaped, 1))
        assertEquals("https://v.example.com/第 1.m3u8", url(Base64.getEncoder().encodeToString(escaped.toByteArray()), "\"2\""))
        // A page without the player object gives null.
        assertNull(PlayPage.streamUrl("<p>no player</p>"))
    }
}
