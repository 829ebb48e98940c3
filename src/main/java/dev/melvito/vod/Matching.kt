/*
 * Normalizes video titles so names and episodes from different sources can be paired. showKey
 * reduces a title to a comparison key, and episodeNumber pulls an episode number from Chinese
 * markers, ep/e prefixes or a bare number. episodeIndex combines both: it tries the show key
 * first, then the episode number, then list position. The object holds only fixed patterns and a
 * digit table, so calls share no mutable state.
 */
package dev.melvito.vod

object Matching {
    private val punctuation = Regex("[\\s\\p{P}\\p{S}]+")
    /**
     * Anchored at the end, so each replace strips only the trailing tag; showKey loops to remove
     * stacked tags.
     */
    private val tags = Regex("(?:国语|国配|粤语|中字|中文字幕|双语|高清|超清|蓝光|标清|hd|4k|1080p|720p|完整版|未删减版?|tc|ts|正片)$")
    private val chinese = mapOf(
        '零' to 0, '〇' to 0,
        '一' to 1,
        '二' to 2,
        '两' to 2,
        '三' to 3,
        '四' to 4,
        '五' to 5,
        '六' to 6,
        '七' to 7,
        '八' to 8,
        '九' to 9
    )

    private val explicit =
        Regex("第\\s*([0-9]+|[零〇一二两三四五六七八九十百]+)\\s*[集话話期回]")

    private val prefixed = Regex("(?i)(?<![a-z])(?:episode|ep|e)\\s*\\.?\\s*(\\d{1,4})(?!\\d)")

    private val bare = Regex("(?<!\\d)(\\d{1,4})(?!\\d)")

    fun showKey(title: String): String {
        var value = title.lowercase().replace(punctuation, "")
        // Example: "showhd1080p" loses "1080p", then "hd", leaving "show". A title made only of
        // tags keeps its last tag rather than becoming empty.
        while (true) {
            val updated = value.replace(tags, "")
            if (updated == value || updated.isEmpty()) return value
            value = updated
        }
    }

    fun sameShow(first: String, second: String): Boolean {
        val key = showKey(first)
        return key.isNotEmpty() && key == showKey(second)
    }

    private fun chineseNumber(text: String): Int? {
        // Only the digit characters and the two multipliers are accepted; any other character, or
        // an empty string, yields null.
        if (text.isEmpty() || text.any { it !in chinese && it != '十' && it != '百' }) return null
        var total = 0
        var current = 0
        text.forEach { character ->
            when (character) {
                '十' -> {
                    // A multiplier with no digit before it counts as one. So 十五 adds 10, then 5,
                    // for 15, and 二十三 gives 20 plus 3, which is 23.
                    if (current == 0) current = 1
                    total += current * 10; current = 0
                }

                '百' -> {
                    if (current == 0) current = 1
                    total += current * 100; current = 0
                }

                else -> current = chinese.getValue(character)
            }
        }
        return total + current
    }

    fun episodeNumber(title: String): Int? {
        val text = title.trim()
        // The order matters: the explicit 第…集 form wins over ep/e prefixes, which win over any
        // bare number.
        explicit.find(text)?.let { match ->
            val raw = match.groupValues[1]
            return raw.toIntOrNull() ?: chineseNumber(raw)
        }
        prefixed.find(text)?.let { return it.groupValues[1].toInt() }
        return bare.find(text)?.let { match ->
            val value = match.groupValues[1].toInt()
            // A bare number is refused when the title has trailer-like or resolution words. A
            // four-digit value in 1900..2100 is taken as a year, so "2023" gives null while "123"
            // gives 123.
            if (Regex("(?i)预告|花絮|彩蛋|特辑|片花|\\d{3,4}p|4k").containsMatchIn(text)) return null
            if (value !in 1900..2100 || match.groupValues[1].length != 4) value else null
        }
    }

    /** 0-based index of the matching episode inside the candidate list. */
    fun episodeIndex(title: String, index: Int, count: Int, candidates: List<String>): Int? {
        if (candidates.isEmpty()) return null
        val key = showKey(title)
        // A candidate with the same non-empty show key wins before episode numbers are compared.
        candidates.indexOfFirst { showKey(it) == key && key.isNotEmpty() }
            .takeIf { it >= 0 }?.let { return it }
        episodeNumber(title)?.let { number ->
            candidates.indexOfFirst { episodeNumber(it) == number }
                .takeIf { it >= 0 }?.let { return it }
        }
        // The position fallback applies only when the candidate list has the expected count. A
        // single title facing a single candidate maps to 0.
        if (candidates.size == count && index in candidates.indices) return index
        return if (count == 1 && candidates.size == 1) 0 else null
    }
}
