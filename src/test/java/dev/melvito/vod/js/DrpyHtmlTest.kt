/*
 * Covers DrpyHtml's selector helpers: pdfl for title$url pairs, pdfh for one value, pd for an
 * absolute link and pdfa for element lists.
 */
package dev.melvito.vod.js

import dev.melvito.vod.js.DrpyHtml.pdfh
import org.junit.Assert.assertEquals
import org.junit.Test

class DrpyHtmlTest {
    private val page = """<ul><li><a href="/v/1" title="A">One</a></li>""" +
        """<li><a href="/v/2">Two <span>x</span></a></li><li><a href="/v/3">Three</a></li></ul>"""

    /**
     * Text joins nested text with a space, and each href is resolved against the list page URL.
     */
    @Test
    fun listAsThePlayerReadsIt() = assertEquals(
        listOf("One\$https://x.com/v/1", "Two x\$https://x.com/v/2", "Three\$https://x.com/v/3"),
        DrpyHtml.pdfl(page, "ul&&li", "a&&Text", "a&&href", "https://x.com/list/"))

    @Test
    fun positionsExclusionBranchesAndEnds() {
        // eq(-1) counts from the end.
        assertEquals("Three", pdfh(page, "li:eq(-1)&&Text"))
        assertEquals("Two <span>x</span>", pdfh(page, "li:eq(1) a&&Html"))
        // --span removes the span before the text is read.
        assertEquals("Two", pdfh(page, "li:eq(1)--span&&Text"))
        // The first branch finds no data-x, so || falls through to the title.
        assertEquals("A", pdfh(page, "li a&&data-x||li:eq(0) a&&title"))
        assertEquals("https://x.com/v/3", DrpyHtml.pd(page, "li:eq(-1) a&&href", "https://x.com/"))
        // gt(0) skips the first item, and lt(2) keeps the first two.
        assertEquals(listOf("Two x", "Three"), DrpyHtml.pdfa(page, "ul&&li:gt(0)").map { pdfh(it, "Text") })
        assertEquals(listOf("One", "Two x"), DrpyHtml.pdfa(page, "ul&&li:lt(2)").map { pdfh(it, "Text") })
    }
}
