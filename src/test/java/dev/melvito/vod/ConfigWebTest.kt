/*
 * Tests config unwrapping and repository listing in ConfigDecoder, the link, text and header
 * helpers in Web, and the URL checks in MediaRules. Each case calls the static helpers directly on
 * literal inputs and compares exact outputs, with no state shared between tests.
 */
package dev.melvito.vod

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.*
import org.junit.Test

class ConfigWebTest {
    private val json = "{\"sites\":[]}"
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test fun decodeUnwrapsConfig() {
        // A leading byte-order mark is dropped, so the plain JSON comes back unchanged.
        assertEquals(json, ConfigDecoder.decode("\uFEFF$json".toByteArray()))
        val b64 = Base64.getEncoder().encodeToString("\uFEFF$json".toByteArray()).chunked(8).joinToString("\n")
        // Two binary lead bytes and a text prefix ending in ** come before Base64 split into
        // 8-character lines; decode must skip that head and ignore the line breaks to recover the
        // JSON.
        assertEquals(json, ConfigDecoder.decode(byteArrayOf(-119, 80) + "xyAb3dEf7h**$b64".toByteArray()))
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec("abc0000000000000".toByteArray(), "AES"), IvParameterSpec("1234567890123000".toByteArray()))
        // The input is hex text: a $#abc#$ marker, the ciphertext, then a 13-digit tail. The
        // encryption uses key abc and IV 1234567890123, each right-padded with 0 to 16 bytes, so
        // decode has to derive both from the marker and the tail.
        val aes = hex("\$#abc#\$".toByteArray()) + hex(c.doFinal(json.toByteArray())) + hex("1234567890123".toByteArray())
        assertEquals(json, ConfigDecoder.decode(aes.toByteArray()))
    }

    @Test fun repositoriesAndNormalize() {
        val u = "https://bücher.example/b"
        // a.json resolves against the config's directory. A sourceUrl entry with no name is named
        // by its own URL and gets its host in punycode. The entry with no URL is dropped.
        assertEquals(listOf("A" to "https://c.com/d/a.json", u to "https://xn--bcher-kva.example/b"), ConfigDecoder.repositories(
            "{\"urls\":[{\"name\":\"A\",\"url\":\"a.json\"},{\"sourceUrl\":\"$u\"},{\"name\":\"N\"}]}", "https://c.com/d/tv.json"))
        // A body with sites counts as a plain config, not a repository list, so its urls yield
        // nothing.
        assertEquals(listOf<Any>(), ConfigDecoder.repositories("{\"sites\":[],\"urls\":[{\"url\":\"a\"}]}", ""))
        assertEquals("http://e.com:8080/x", ConfigDecoder.normalize(" e.com:8080/x"))
        assertEquals("clan://localhost/a", ConfigDecoder.normalize("clan://localhost/a"))
    }

    @Test fun webLinksTextHeaders() {
        val b = "https://a.com/x/y.html"
        // Non-ASCII path text is percent-encoded as UTF-8, and a backslash-escaped ../ climbs from
        // /x/ to the root.
        assertEquals("https://a.com/x/b%E4%B8%AD.html", Web.absolute(b, "b中.html"))
        assertEquals("https://a.com/p", Web.absolute(b, "..\\/p"))
        // A protocol-relative link takes the base scheme, a space in an absolute link is encoded,
        // and a javascript: link gives an empty string.
        assertEquals("https://cdn.com/i.jpg", Web.absolute(b, "//cdn.com/i.jpg"))
        assertEquals("http://o.com/a%20b", Web.absolute(b, "http://o.com/a b"))
        assertEquals("", Web.absolute(b, "javascript:void(0)"))
        // Tags and script bodies are removed and whitespace collapses to one space. Named and
        // numeric entities are decoded, and the unknown &foo; is kept.
        assertEquals("Tom & Jerry <1> 'a' 你 &foo;", Web.text("<p>Tom &amp; Jerry</p><script>x()</script>\n &lt;1&gt;&nbsp;&#39;a&#39; &#20320; &foo;"))
        // 手机 selects the mobile user agent, and an empty referer adds no Referer.
        assertEquals(mapOf("User-Agent" to Web.MOBILE_UA), Web.headers("手机", ""))
        // Keys take canonical capitals and the MOBILE_UA value is swapped for the constant. A key
        // with a space, or an entry with an empty value, is dropped.
        assertEquals(mapOf("User-Agent" to Web.MOBILE_UA, "Referer" to "https://r.com/", "X-Req-Id" to "7"),
            Web.headers("user-agent\$MOBILE_UA#x-REQ-id\$7#bad key\$v#Cookie\$", "https://r.com/"))
    }

    @Test fun mediaRules() {
        for (u in listOf("https://8.8.8.8/a", "https://cdn.example.com/a", "http://[2606:4700::1]/"))
            assertTrue(u, MediaRules.resourceAllowed(u, false))
        // These are refused: private, loopback, link-local, unique-local, NAT64 and documentation
        // addresses, localhost with a trailing dot, a zero-led 010 octet, and a non-HTTP scheme.
        for (u in listOf("http://10.1.2.3/", "http://192.168.1.2/", "http://172.16.0.1/", "http://127.0.0.1:8787/", "http://localhost./",
                "http://010.0.0.1/", "http://[::1]/", "http://[fe80::1]/", "http://[fd00::1]/", "http://[64:ff9b::a00:1]/", "http://[2001:db8::1]/", "ftp://8.8.8.8/"))
            assertFalse(u, MediaRules.resourceAllowed(u, false))
        // The true flag lets a loopback address through.
        assertTrue(MediaRules.resourceAllowed("http://127.0.0.1:8787/", true))
        // entry matches the extension case-insensitively and ignores the query. It gives null for
        // other types and for refused hosts.
        assertEquals(MediaKind.HLS, MediaRules.entry("https://v.com/a.M3U8?t=1", false))
        assertEquals(MediaKind.MP4, MediaRules.entry("https://v.com/a.mp4", false))
        assertNull(MediaRules.entry("https://v.com/a.flv", false))
        assertNull(MediaRules.entry("http://10.0.0.1/a.mp4", false))
        // Only the plugin proxy on port 9978 counts. A host that merely starts with an official
        // domain is not official.
        assertTrue(MediaRules.pluginProxy("http://127.0.0.1:9978/proxy?do=x"))
        assertFalse(MediaRules.pluginProxy("http://127.0.0.1:8080/proxy"))
        assertTrue(MediaRules.official("https://m.v.qq.com/x"))
        assertFalse(MediaRules.official("https://iqiyi.com.evil.net/"))
    }
}
