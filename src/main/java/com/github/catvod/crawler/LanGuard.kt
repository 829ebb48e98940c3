package com.github.catvod.crawler

import dev.melvito.vod.MediaRules
import java.io.IOException
import java.net.InetAddress
import java.net.ProtocolException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.UnknownHostException

/**
 * Keeps spider code off this device, the LAN and other private ranges. Once installed, every
 * connection the process opens through the default proxy selector (plain sockets, OkHttp and
 * HttpURLConnection all ask it) fails when [MediaRules.addressAllowed] refuses the address.
 */
object LanGuard {
    @Volatile
    var allowFixture = false

    private var installed = false

    @Synchronized
    fun install() {
        if (installed) return
        val previous = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                check(uri)
                return previous?.select(uri) ?: listOf(Proxy.NO_PROXY)
            }

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {
                previous?.connectFailed(uri, sa, ioe)
            }
        })
        installed = true
    }

    private fun check(uri: URI) {
        val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: return
        val port = if (uri.port > 0) uri.port else if (uri.scheme.equals("http", true)) 80 else 443
        // A name that does not resolve fails on its own when the connection is made.
        val addresses = try { InetAddress.getAllByName(host) } catch (_: UnknownHostException) { return }
        if (addresses.any { !MediaRules.addressAllowed(it, port, allowFixture) }) {
            // Not a SocketException: thrown from here, OkHttp retries one without end.
            throw ProtocolException("address not allowed: $host")
        }
    }
}
