/*
 * Decides whether a URL may be fetched and whether it is a direct stream, a play page, an official
 * site or a local proxy. Every check that takes URL text goes through parse first, which rejects
 * overlong, hostless or unusual URIs. resourceAllowed then filters schemes and literal addresses,
 * and addressAllowed classifies raw IP bytes. The local fixture endpoint passes only when the
 * caller sets allowFixture.
 */
package dev.melvito.vod

import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException

object MediaRules {
    private val officialHosts = listOf("v.qq.com", "iqiyi.com", "youku.com", "mgtv.com", "bilibili.com", "sohu.com", "le.com", "pptv.com", "miguvideo.com")

    /**
     * Returns null for text over 8192 characters, syntax errors, no host, user info, a fragment, a
     * port outside 1..65535 (-1 means none) or a '%' in the host.
     */
    private fun parse(text: String): URI? = try {
        if (text.length > 8192) null else URI(text)
            .takeIf {
                it.host != null && it.rawUserInfo == null && it.rawFragment == null &&
                    (it.port == -1 || it.port in 1..65535) && it.host.indexOf('%') < 0
            }
    } catch (_: URISyntaxException) { null }

    private fun fixture(u: URI) = u.scheme == "http" && u.host == "127.0.0.1" && u.port == 8787
    fun isFixture(text: String) = parse(text)?.let(::fixture) == true

    fun pluginProxy(text: String): Boolean {
        val u = parse(text) ?: return false
        return u.scheme == "http" && u.host == "127.0.0.1" && u.port in 9978..9999 &&
            (u.rawPath ?: "").startsWith("/proxy")
    }

    fun official(text: String): Boolean = parse(text)?.host?.lowercase()?.let { host ->
        officialHosts.any { host == it || host.endsWith(".$it") }
    } == true

    /**
     * A play page is an allowed URL that is neither a direct .m3u8/.mp4 entry nor an official
     * site.
     */
    fun playPage(text: String, allowFixture: Boolean) =
        entry(text, allowFixture) == null && resourceAllowed(text, allowFixture) && !official(text)

    fun resourceAllowed(text: String, allowFixture: Boolean): Boolean {
        val u = parse(text) ?: return false
        // The fixture test comes before the scheme and address rules, which would otherwise refuse
        // 127.0.0.1.
        if (allowFixture && fixture(u)) return true
        if (!u.scheme.equals("https", true) && !u.scheme.equals("http", true)) return false
        val host = u.host.removePrefix("[").removeSuffix("]")
        // Brackets are stripped so IPv6 literals can be recognized by their colons below.
        if (host.trimEnd('.').equals("localhost", true) || host.endsWith(".local", true)) return false
        // Numeric hosts must be canonical dotted-quad IPv4 literals.
        if (host.all { it.isDigit() || it == '.' }) {
            if (!host.split('.').let {
                    it.size == 4 && it.all { part ->
                        part.isNotEmpty() && part.length <= 3 &&
                            (part.length == 1 || part[0] != '0') && part.toInt() <= 255
                    }
                }) return false
            // allowFixture is passed as false, so loopback is refused unless the fixture test
            // above already returned true.
            return addressAllowed(InetAddress.getByAddress(host.split('.').map { it.toInt().toByte() }.toByteArray()), u.port, false)
        }
        // Only IPv6 literals still contain ':' here. Other host names fall through and are
        // accepted as they are.
        if (host.contains(':')) {
            return try {
                addressAllowed(InetAddress.getByName(host), u.port, false)
            } catch (_: UnknownHostException) { false }
        }
        return true
    }

    fun entry(text: String, allowFixture: Boolean): MediaKind? {
        if (!resourceAllowed(text, allowFixture)) return null
        // rawPath excludes the query, so "/v/index.M3U8?t=1" is HLS.
        val path = parse(text)?.rawPath ?: return null
        return when {
            path.endsWith(".m3u8", true) -> MediaKind.HLS
            path.endsWith(".mp4", true) -> MediaKind.MP4
            else -> null
        }
    }

    /**
     * Judges a raw address by its bytes and throws UnknownHostException only from the
     * embedded-IPv4 rebuild.
     */
    @Throws(UnknownHostException::class)
    fun addressAllowed(address: InetAddress, port: Int, allowFixture: Boolean): Boolean {
        // Bytes are widened to 0..255 so comparisons against the listed octets work for values
        // above 127.
        val b = address.address.map { it.toInt() and 255 }
        if (b.size == 4 && b == listOf(127, 0, 0, 1)) return allowFixture && port == 8787
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress) return false
        if (b.size == 4) {
            // Besides the JDK flags, the listed IPv4 blocks and every first octet from 224 upward
            // are refused.
            val (a, c, d) = Triple(b[0], b[1], b[2])
            return a != 0 && a != 10 && a != 127 && a < 224 &&
                !(a == 100 && c in 64..127) && !(a == 169 && c == 254) && !(a == 172 && c in 16..31) &&
                !(a == 192 && (c == 168 || (c == 0 && d in listOf(0, 2)) || (c == 88 && d == 99))) &&
                !(a == 198 && c == 51 && d == 100) && !(a == 203 && c == 0 && d == 113)
        }
        // Addresses under 64:ff9b::/96 embed an IPv4 address in the last four octets; check that one.
        if (b.size == 16 && b.subList(0, 12) == listOf(0, 100, 255, 155, 0, 0, 0, 0, 0, 0, 0, 0)) {
            // The embedded address is checked with the same port and flag, so the same rules apply
            // to it.
            return addressAllowed(InetAddress.getByAddress(b.subList(12, 16).map { it.toByte() }.toByteArray()), port, allowFixture)
        }
        // Allow 2000::/3 except 2001:0::/23, 2001:db8::/32, 2002::/16 and 3fff::/20.
        if (b.size == 16) {
            // Example: 2606:… has a first byte of 38 and passes, while 2001:db8:: gives
            // 32,1,13,184 and is excluded.
            val global = b[0] in 32..63 &&
                !(b[0] == 32 && (b[1] == 2 || b[1] == 1 && (b[2] < 2 || b[2] == 13 && b[3] == 184))) &&
                !(b[0] == 63 && b[1] == 255 && b[2] < 16)
            if (global) return true
        }
        // IPv6 outside the allowed global range ends here as false.
        return false
    }
}
