/*
 * Tests RuleStore, a string store keyed by site, rule and key, with per-site limits on entry
 * count, value length and total size.
 */
package dev.melvito.vod.js

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RuleStoreTest {
    @Test
    fun setGetDeleteClear() {
        val s = RuleStore()
        s.set("a", "r", "k", "v"); s.set("a", "r", "j", "w"); s.set("b", "r", "k", "x"); s.set("a", "ab", "c", "y")
        // The three key parts stay separate, so rule a with key bc does not hit rule ab with key
        // c. A missing entry reads as empty.
        assertEquals(listOf("v", "x", "", ""), listOf(s.get("a", "r", "k"), s.get("b", "r", "k"), s.get("a", "a", "bc"), s.get("c", "r", "k")))
        s.delete("a", "r", "k")
        assertEquals(listOf("", "w"), listOf(s.get("a", "r", "k"), s.get("a", "r", "j")))
        // clear drops one site's entries and leaves other sites untouched.
        s.clear("a")
        assertEquals(listOf("", "x"), listOf(s.get("a", "r", "j"), s.get("b", "r", "k")))
    }

    @Test
    fun quotasPerSite() {
        val s = RuleStore(maxEntries = 2, maxValueChars = 50, maxTotalChars = 60)
        fun denied(reason: String, site: String, key: String, n: Int) =
            assertEquals(reason, assertThrows(SandboxDenied::class.java) { s.set(site, "r", key, "x".repeat(n)) }.message)
        s.set("a", "r", "1", "x"); s.set("a", "r", "2", "x")
        // A third entry exceeds maxEntries 2 for site a. Rewriting an existing key adds no entry,
        // and site b keeps its own count.
        denied("store quota", "a", "3", 1)
        s.set("a", "r", "2", "y"); s.set("b", "r", "3", "x")
        // A 51-character value exceeds maxValueChars 50.
        denied("store value", "b", "4", 51)
        s.set("c", "r", "1", "x".repeat(50))
        // Adding 10 more characters to site c's 50 is refused, but shrinking the first value to 10
        // leaves room for a second.
        denied("store quota", "c", "2", 10)
        s.set("c", "r", "1", "x".repeat(10)); s.set("c", "r", "2", "x".repeat(10))
        assertEquals("y", s.get("a", "r", "2"))
    }
}
