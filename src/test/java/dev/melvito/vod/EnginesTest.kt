/*
 * Tests how Site.withRule reads a rule's text to set the site's api and issue, and how
 * pageTemplate picks a page URL template. The site helper starts every case from the same JS site,
 * whose ext names a drpy2 rule file.
 */
package dev.melvito.vod

import org.junit.Assert.*
import org.junit.Test

class EnginesTest {
    private fun site(rule: String, kind: SiteKind = SiteKind.JS, name: String = "影视") =
        Site("k", name, "old", true, kind = kind, ext = "drpy2\nhttps://r.example.com/a.js").withRule(rule, false)

    @Test fun jsRules() {
        // A host with a path is cut to its origin with a trailing slash, and a clean rule leaves
        // the issue null.
        assertEquals(site("var rule={host:'https://www.example.com/x'}"),
            Site("k", "影视", "https://www.example.com/", true, null, SiteKind.JS, "drpy2\nhttps://r.example.com/a.js"))
        // Without a rule object the issue is RULE.
        assertEquals(SiteIssue.RULE, site("var x={host:'https://a.example.com'}").issue)
        // FORM is expected for a host on an official site, for a rule named with 直播 that has a
        // backtick host, and for a play URL through the local plugin proxy.
        assertEquals(SiteIssue.FORM, site("rule={host:\"https://v.qq.com\"}").issue)
        assertEquals(SiteIssue.FORM, site("rule={host:`https://a.example.com`}", name = "直播|CCTV").issue)
        assertEquals(SiteIssue.FORM, site("rule={play:'http://127.0.0.1:9978/proxy?x'}").issue)
    }

    @Test fun jsonRules() {
        assertEquals(SiteIssue.RULE, site("{\"分类\":\"电影\"}", SiteKind.XBPQ).issue)
        // For an XYQ site the api comes from the origin of 分类url.
        assertEquals("https://m.example.com/", site("{\"分类url\":\"https://m.example.com/t/{cateId}\"}", SiteKind.XYQ).api)
    }

    @Test fun pages() {
        val t = "/t/{cateId}-{catePg}.html[firstPage=/t/{cateId}.html]"
        // Page 1 uses the firstPage template from the bracket, and later pages use the template
        // with the bracket removed. A template without a bracket serves every page.
        assertEquals("/t/{cateId}.html", pageTemplate(t, 1))
        assertEquals("/t/{cateId}-{catePg}.html", pageTemplate(t, 2))
        assertEquals("/s/{catePg}", pageTemplate("/s/{catePg}", 1))
    }
}
