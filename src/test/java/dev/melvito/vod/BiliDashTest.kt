/*
 * Tests BiliDash.manifest, which builds a DASH MPD from a playurl dash object, and the round trip
 * through BiliDash's data URL.
 */
package dev.melvito.vod

import org.junit.Assert.*
import org.junit.Test
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

class BiliDashTest {
    /**
     * The default video list has an avc1 stream with baseUrl and segment_base, and an hev1 stream
     * under base_url.
     */
    private fun dash(duration: String, video: String = """{"baseUrl":"https://u.example.com/v.m4s?a&b","bandwidth":9,"codecs":"avc1",
        "segment_base":{"initialization":"0-9","index_range":"10-99"}},{"base_url":"https://u.example.com/h.m4s","codecs":"hev1"}""") =
        BiliDash.manifest(Rules.parse("""{"duration":$duration,"video":[$video],"audio":[{"baseUrl":"https://u.example.com/a.m4s","codecs":"mp4a"}]}"""))

    @Test fun manifests() {
        val mpd = dash("125")!!
        // Duration 125 becomes PT125S, and '&' in a URL is escaped as &amp;.
        listOf("\"PT125S\"", "id=\"v0\"", "v.m4s?a&amp;b", "<SegmentBase indexRange=\"10-99\"><Initialization range=\"0-9\"/>",
            "<AdaptationSet contentType=\"audio\"", "id=\"a0\"").forEach { assertTrue(it, mpd.contains(it)) }
        // The hev1 stream is left out of the manifest.
        assertFalse(mpd.contains("hev1"))
        assertEquals(mpd, BiliDash.fromDataUrl(BiliDash.dataUrl(mpd)))
        assertNull(BiliDash.fromDataUrl("data:text/plain,x"))
        // No video stream, or a fractional duration, gives no manifest.
        assertNull(dash("125", ""))
        assertNull(dash("12.5"))
        // Quotes and angle brackets in the values must be escaped, so the XML parses and width
        // reads back unchanged.
        val odd = dash("1", """{"baseUrl":"https://u.example.com/v.m4s","codecs":"avc1","width":"16\"","height":"9<",
            "bandwidth":"1>","segment_base":{"initialization":"0-\"9","index_range":"<10"}}""")!!
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(odd)))
        assertEquals("16\"", (doc.getElementsByTagName("Representation").item(0) as Element).getAttribute("width"))
    }
}
