/*
 * Tests RequestBroker.req, which turns a rule's JSON options into a HostRequest, sends it through
 * the given callback and answers with JSON. The limits are 4 requests, 10 bytes per response and
 * 15 bytes in all. The callback records each request with the byte allowance passed to it, and
 * replies with a GBK HTML content type, an extra header and the current body.
 */
package dev.melvito.vod.js

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestBrokerTest {
    private val sent = mutableListOf<Pair<HostRequest, Long>>()
    private var body = "ok".toByteArray()
    private val broker = RequestBroker(SandboxLimits(maxRequests = 4, maxResponseBytes = 10, maxTotalResponseBytes = 15), { r, n ->
        sent += r to n; HostResponse(200, mapOf("Content-Type" to "text/html; charset=gbk", "X-Other" to "1"), body)
    })
    private fun req(options: String, url: String = "https://a.com/x") = broker.req(url, options)
    private fun denied(reason: String, options: String = "", url: String = "https://a.com/x") =
        assertEquals(reason, assertThrows(SandboxDenied::class.java) { req(options, url) }.message)
    /**
     * Method, headers, body text and timeout of the latest sent request.
     */
    private fun last() = sent.last().first.run { listOf(method, headers, body?.decodeToString(), timeout) }

    @Test
    fun getAsTheRuleCallsIt() {
        body = "中文".toByteArray(charset("GBK"))
        // The body is decoded with the charset from Content-Type, and only content-type is echoed
        // back, in lowercase. The request keeps Referer but drops X-Evil, and the 500 ms timeout
        // is raised to 1000.
        assertEquals("""{"code":200,"content":"中文","headers":{"content-type":"text/html; charset=gbk"}}""",
            req("""{"headers":{"Referer":"r","X-Evil":"1"},"timeout":"500"}"""))
        assertEquals(listOf("GET", mapOf("referer" to "r"), null, 1000L), last())
    }

    @Test
    fun postBodiesHeadersAndBuffer() {
        req("""{"method":"post","data":{"a":"1 2","b":3}}""")
        // Lowercase post becomes POST, and data is form-encoded with + for a space under a default
        // content type. The default timeout is 15000.
        assertEquals(listOf("POST", mapOf("content-type" to "application/x-www-form-urlencoded"), "a=1+2&b=3", 15000L), last())
        req("""{"method":"POST","headers":{"content-type":"application/json"},"data":{"a":1}}""")
        assertEquals("""{"a":1}""", last()[2])
        // buffer 2 returns the body encoded instead of as text.
        assertTrue(req("""{"buffer":2}""").contains(""""content":"b2s=""""))
        // A line break in a header value is refused.
        denied("header value", """{"headers":{"Cookie":"a\nb"}}""")
    }

    @Test
    fun budgets() {
        // A loopback URL is denied before it is sent.
        denied("address", url = "http://127.0.0.1/")
        body = ByteArray(10); req("")
        body = ByteArray(6); denied("response size")
        body = ByteArray(5); req("")
        denied("response budget")
        denied("request budget")
        // The allowances are 10 for the first send, then the 5 left of the 15-byte total for both
        // later sends. The 6-byte reply exceeds its allowance. Once the total is spent, the next
        // call is denied without being sent.
        assertEquals(listOf(10L, 5L, 5L), sent.map { it.second })
    }
}
