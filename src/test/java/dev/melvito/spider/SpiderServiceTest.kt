/*
 * Robolectric tests of SpiderService through its ISpider binder. They cover calls into a jar's
 * spider from a stored pinned copy, the rules for fetching jars, the guard on loopback addresses,
 * and the local HTTP proxy. served sends every connection to a one-shot loopback SOCKS5 server
 * that answers any HTTP request with a fixed body, so downloads never leave the machine. stored
 * plants a copy in the cache the service reads. The companion puts back the process-wide proxy
 * selector after all tests.
 */
package dev.melvito.spider

import android.content.Intent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpiderServiceTest {
    /**
     * The jar must be built into target/test-jars beforehand; its MD5 is the pin used by stored().
     */
    private val jar = File("target/test-jars/spider.jar").readBytes()
    private val md5 = hex("MD5", jar)
    private val svc = Robolectric.buildService(SpiderService::class.java).create().get()
    private val api = ISpider.Stub.asInterface(svc.onBind(Intent()))
    private val err = SpiderService.ERR

    private fun hex(alg: String, b: ByteArray) =
        MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02x".format(it) }

    /** The stored copy download() looks for; returns the pinned spec. */
    private fun stored(url: String, pin: String = md5, bytes: ByteArray = jar): String {
        // The cache name is the SHA-1 hex of url + pin, under filesDir/jars. The modification time
        // 0 makes the copy as old as it can be.
        File(svc.filesDir, "jars/${hex("SHA-1", (url + pin).toByteArray())}.jar")
            .apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(0) }
        // The spec form is "url;md5;pin".
        return "$url;md5;$pin"
    }

    /** Runs [block] with every connection routed to a loopback SOCKS5 stand-in that answers
     *  the HTTP request itself with [body]; nothing leaves the machine. */
    private fun <T> served(body: ByteArray, block: () -> T): T {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        thread(isDaemon = true) {
            server.use { server.accept().use { s ->
                val i = s.getInputStream()
                val o = s.getOutputStream()
                // SOCKS5 greeting: it reads the version byte, then the method count and that many
                // methods, and replies version 5 with no authentication.
                i.read(); i.readNBytes(i.read()); o.write(byteArrayOf(5, 0))
                // Connect request: it reads VER, CMD, RSV and ATYP, then one length byte, that
                // many name bytes and a two-byte port. It replies success with a zero IPv4 bind
                // address and port.
                i.readNBytes(4); i.readNBytes(i.read() + 2); o.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                val r = i.bufferedReader()
                // Header lines are skipped up to the blank line; any request body is not read.
                while (r.readLine()?.isNotEmpty() == true) Unit
                // Content-Length lets the client stop after exactly the body.
                o.write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
            } }
        }
        val old = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI, loopback included, goes through this one SOCKS server.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.SOCKS, server.localSocketAddress))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // The previous selector is restored even when block throws.
        try { return block() } finally { ProxySelector.setDefault(old) }
    }

    @Test
    fun callsTheJarsSpider() {
        val spec = stored("https://jars.example.com/s.jar")
        fun c(m: String, a: String) = api.call(spec, "csp_Echo", "x", m, a)
        // A stored pinned copy is used however old (a fetch here would fail, on loopback).
        assertEquals("home true x", served(ByteArray(0)) { c("home", "[true]") })
        assertEquals("category 1 2 hk", c("category", """["1","2",false,{"area":"hk"}]"""))
        assertEquals("detail [9]", c("detail", """["9"]"""))
        assertEquals("search k", c("search", """["k",false,"1"]"""))
        assertEquals("search k page 2", c("search", """["k",false,"2"]"""))
        assertEquals("play f 9", c("play", """["f","9"]"""))
        // An unknown method name and a 70 000-character argument both give the generic call error.
        assertEquals(err + "call", c("list", "[]"))
        assertEquals(err + "call", c("home", "[\"${"a".repeat(70_000)}\"]"))
        api.clear()
        assertFalse(File(svc.filesDir, "jars").exists())
    }

    @Test
    fun fetchesOnlyRealJarsFromAllowedAddresses() {
        // The class is named without the csp_ prefix here, and the call still works.
        fun c(spec: String) = api.call(spec, "Echo", "", "home", "[false]")
        // Loopback (even the fixture address) and LAN addresses are refused before any connection,
        // so no server is needed.
        assertEquals(err + "jar address not allowed", c("http://127.0.0.1:8787/a.jar"))
        assertEquals(err + "jar address not allowed", c("https://192.168.1.2/a.jar"))
        // A zip that holds only one class entry is still rejected as not a jar.
        val plain = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("A.class")) } }
        assertEquals(err + "not a jar", served(plain.toByteArray()) { c("http://jars.example.com/n.jar") })
        // The downloaded jar's MD5 does not match this pin.
        assertEquals(err + "jar md5 mismatch", served(jar) { c("http://jars.example.com/m.jar;md5;" + "0".repeat(32)) })
        // An unpinned stale copy with garbage bytes is fetched again instead of being used, so the
        // served jar answers.
        stored("http://jars.example.com/d.jar", "", "old".toByteArray())
        assertEquals("home false ", served(jar) { c("http://jars.example.com/d.jar") })
    }

    @Test
    fun guardRefusesLoopback() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { s ->
            val url = "http://127.0.0.1:${s.localPort}/"
            val ok = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()
            // HttpURLConnection and OkHttp must both fail with the guard's message, and OkHttp
            // must not retry.
            for (open in listOf({ URL(url).openConnection().apply { readTimeout = 5_000 }.getInputStream() }, { ok.newCall(Request.Builder().url(url).build()).execute() })) {
                assertEquals("address not allowed: 127.0.0.1", assertThrows(IOException::class.java) { open() }.message)
            }
        }
    }

    @Test
    fun localProxy() {
        // Cleared first, so no spider is loaded when /proxy?q=a is asked, which gives the 502.
        api.clear()
        val port = svc.javaClass.methods.first { it.name.startsWith("getProxyPort") }.invoke(svc) as Int
        // Proxy.NO_PROXY skips the proxy selector, and with it the loopback guard, so the socket
        // reaches the local proxy.
        fun http(req: String) = Socket(Proxy.NO_PROXY).use { s ->
            s.connect(InetSocketAddress("127.0.0.1", port))
            s.soTimeout = 5_000
            s.getOutputStream().write("$req HTTP/1.1\r\nX-T: hv\r\n\r\n".toByteArray())
            s.getInputStream().readBytes().decodeToString()
        }
        // do=ck is answered by the service itself, with no spider loaded.
        assertEquals("HTTP/1.1 200 \r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\nok", http("GET /proxy?do=ck"))
        assertTrue(http("GET /other").startsWith("HTTP/1.1 404"))
        assertTrue(http("GET /proxy?q=a").startsWith("HTTP/1.1 502"))
        // Loading the Echo spider through a call is what makes the next proxy requests reach it.
        assertEquals("home true ", served(ByteArray(0)) { api.call(stored("https://jars.example.com/p.jar"), "Echo", "", "home", "[true]") })
        val head = "HTTP/1.1 206 \r\nContent-Type: text/x-echo\r\nConnection: close\r\nX-Echo: 1\r\n\r\n"
        // Echo answers with status 206, the decoded q ("a b") and the value of the X-T request
        // header.
        assertEquals(head + "a b hv", http("GET /proxy?q=a+b"))
        // HEAD gets the same head with no body.
        assertEquals(head, http("HEAD /proxy?q=a+b"))
    }

    companion object {
        /**
         * Saved when the class loads, before served or the service change the default.
         */
        private val default = ProxySelector.getDefault()

        @JvmStatic
        @AfterClass
        fun restore() = ProxySelector.setDefault(default)
    }
}
