/*
 * Keeps string values per site under an id built from rkey and key. set checks value and key
 * lengths, the per-site entry count and the total characters, and throws SandboxDenied without
 * storing anything on a breach. get returns an empty string for absent values.
 */
package dev.melvito.vod.js

// A per-site, per-rule key/value store.
// Bounded so a hostile rule cannot grow memory without limit.
class RuleStore(
    private val maxEntries: Int = 64,
    private val maxValueChars: Int = 64 * 1024,
    private val maxTotalChars: Int = 256 * 1024,
) {
    // site -> (rkey, key) id -> value
    private val data = HashMap<String, LinkedHashMap<String, String>>()

    fun get(site: String, rkey: String, key: String): String =
        data[site]?.get(id(rkey, key)) ?: ""

    fun set(site: String, rkey: String, key: String, value: String) {
        if (value.length > maxValueChars || rkey.length > 256 || key.length > 256) {
            throw SandboxDenied("store value")
        }
        val entries = data.getOrPut(site) { LinkedHashMap() }
        val k = id(rkey, key)
        // The entry being replaced is left out of the sum, so overwriting a key counts only its
        // new size.
        val total = entries.entries.sumOf { if (it.key == k) 0 else it.key.length + it.value.length } +
            k.length + value.length
        // At the entry cap, existing keys can still be overwritten, but new keys are rejected.
        if ((!entries.containsKey(k) && entries.size >= maxEntries) || total > maxTotalChars) {
            throw SandboxDenied("store quota")
        }
        entries[k] = value
    }

    fun delete(site: String, rkey: String, key: String) {
        data[site]?.remove(id(rkey, key))
    }

    fun clear(site: String) {
        data.remove(site)
    }

    private fun id(rkey: String, key: String) = "$rkey\u0000$key"
}
