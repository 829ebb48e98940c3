/*
 * Checks RuleProbe.analyze, which reads a drpy rule's source and reports five stage verdicts, a
 * set of blockers, the host, the template and whether hostJs is used.
 */
package dev.melvito.vod.js

import dev.melvito.vod.js.Blocker.*
import org.junit.Assert.assertEquals
import org.junit.Test

class RuleProbeTest {
    private fun check(src: String, stages: String, vararg blockers: Blocker) = RuleProbe.analyze(src).also {
        assertEquals(stages, it.stages.values.joinToString(" "))
        assertEquals(blockers.toSet(), it.blockers)
    }

    @Test
    fun templateRuleWithComments() {
        val r = check("""var rule = { title: 'x', // host: 'http://10.0.0.1',
            host: 'https://a.com', /* verifyCode */ 模板: 'mxpro', searchUrl: '/s/**',
            lazy: 'js: if (/m3u8|mp4/.test(url)) input = {parse:0, url: url}' }""", "YES YES YES YES YES")
        // Commented-out code is ignored, so the private host and the verifyCode inside comments
        // change nothing.
        assertEquals(listOf("https://a.com", "mxpro", false), listOf(r.host, r.template, r.usesHostJs))
    }

    @Test
    fun blockersDowngradeStages() {
        val r = check("""{ host: 'https://b.com', hostJs: 'x', 推荐: '*', 一级: 'x', u: https://b.com/, 二级: '*',
            searchUrl: '', lazy: "js: verifyCode(); input = {jx:1, url: u + '.m3u8'}" }""",
            "PARTIAL PARTIAL NO PARTIAL PARTIAL", CAPTCHA)
        assertEquals(true, r.usesHostJs)
        // A getProxyUrl call adds LOCAL_PROXY. A private-network host adds INSECURE_HOST and turns
        // every stage to NO.
        check("""{ host: 'https://c.com', class_name: 'a', lazy: 'input = getProxyUrl() + ".m3u8"' }""",
            "PARTIAL NO NO NO NO", LOCAL_PROXY)
        check("{ host: 'http://192.168.0.2', 模板: 'mxpro', searchUrl: '/s' }", "NO NO NO NO NO", INSECURE_HOST)
    }
}
