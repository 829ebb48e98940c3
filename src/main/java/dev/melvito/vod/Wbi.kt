/*
 * Signs bilibili wbi requests. mixinKey reorders the joined keys by the order table and keeps 32
 * characters. sign adds wts, sorts the parameters by key, percent-encodes them and appends w_rid,
 * the lowercase hex MD5 of the query followed by the mixin key.
 */
package dev.melvito.vod

import java.net.URLEncoder
import java.security.MessageDigest

// bilibili's public wbi request signing: a mixin key from the nav answer's two keys, and a
// w_rid over the sorted query
object Wbi {
    private val order = intArrayOf(
        46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29, 28, 14, 39,
        12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25, 54, 21, 56, 59, 6, 63,
        57, 62, 11, 36, 20, 34, 44, 52,
    )

    fun mixinKey(imgKey: String, subKey: String): String {
        val raw = imgKey + subKey
        // The table holds indexes up to 63, so imgKey + subKey must have at least 64 characters or
        // raw[it] throws.
        return order.map { raw[it] }.joinToString("").take(32)
    }

    fun sign(params: Map<String, String>, mixinKey: String, now: Long): String {
        // The characters !'()* are dropped from values before encoding; keys keep them.
        val query = (params + ("wts" to now.toString())).toSortedMap().entries.joinToString("&") { (k, v) ->
            "${encode(k)}=${encode(v.filterNot { it in "!'()*" })}"
        }
        val rid = MessageDigest.getInstance("MD5").digest((query + mixinKey).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "$query&w_rid=$rid"
    }

    /**
     * URLEncoder does form encoding, so '+' is turned back into %20 and %7E back into '~'.
     */
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%7E", "~")
}
