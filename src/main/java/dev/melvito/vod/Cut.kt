/*
 * Turns a text spec into an extractor for HTML and applies it. The spec may be wrapped in
 * urlDecode(...) or Base64(...). Bracketed directives inside it build the include, exclude and
 * replace lists. The rest splits on '+' into pieces: a literal, or a start&&end marker pair
 * compiled into a lazy regex whose group 1 is the text between the markers. value() joins the
 * pieces into one cleaned string, while list() returns the raw matches of the first pair.
 * Instances come only from of().
 */
package dev.melvito.vod

import java.net.URLDecoder
import java.util.Base64

class Cut private constructor(
    private val parts: List<Part>,
    val include: List<String>,
    val exclude: List<String>,
    private val replace: List<Pair<String, String>>,
    private val decode: String?
) {
    /**
     * Example: for the spec "<b>&&</b>" and the html "<b></b><b>x</b>", the first match is blank,
     * so the pair yields "x". Literals are appended whether or not any pair matches.
     */
    fun value(html: String, plain: Boolean = true): String {
        val out = StringBuilder()
        // A spec made only of literals always counts as matched.
        var matched = parts.none { it is Between }
        parts.forEach {
            when (it) {
                is Literal -> out.append(it.text)
                is Between -> {
                    // Matches are tried in order, and the first one whose processed group 1 is not
                    // blank wins. A pair that finds none appends nothing but doesn't reset a match
                    // found by another pair.
                    val text = it.regex.findAll(html)
                        .map { m -> m.groupValues[1] }
                        .map { s -> if (plain) Web.text(s) else s.trim() }
                        .firstOrNull { s -> s.isNotBlank() }
                    if (text != null) {
                        out.append(text)
                        matched = true
                    }
                }
            }
        }
        // Literals already appended are discarded here when every pair failed.
        if (!matched) return ""
        var clean = applyReplace(out.toString()).trim()
        clean = when (decode) {
            "urlDecode" -> runCatching {
                URLDecoder.decode(
                    clean,
                    "UTF-8"
                )
            }.getOrDefault(clean)
            "Base64" -> runCatching {
                String(
                    Base64.getMimeDecoder().decode(clean),
                    Charsets.UTF_8
                )
            }.getOrDefault("")
            else -> clean
        }
        return clean
    }

    /**
     * The filter sees the whole match, markers included, not the captured group. An include value
     * keeps an item if it appears anywhere in it, and any exclude value drops it.
     */
    fun list(html: String): List<String> {
        val between = parts.filterIsInstance<Between>().firstOrNull() ?: return emptyList()
        return between.regex.findAll(html).map { it.value }.filter { value ->
            (include.isEmpty() || include.any { value.contains(it) }) && exclude.none { value.contains(it) }
        }.toList()
    }

    /**
     * Pairs run in declaration order, each on the previous result, so an earlier replacement can
     * feed a later one.
     */
    private fun applyReplace(input: String): String {
        var out = input
        replace.forEach { (from, to) -> if (from.isNotEmpty()) out = out.replace(from, to) }
        return out
    }

    private sealed interface Part
    private data class Literal(val text: String) : Part
    private data class Between(val regex: Regex) : Part

    companion object {
        /**
         * Accepts an ASCII or full-width colon, and the value runs up to the first ']'.
         */
        private val directive = Regex("\\[(仅?替换|包含|不包含)[:：]([^\\]]*)]")

        fun of(spec: String?): Cut? {
            if (spec.isNullOrBlank()) return null
            var rest = spec.trim()
            // The wrapper must enclose the whole trimmed spec, and its inner text becomes what is
            // parsed next.
            val decode = Regex("^(urlDecode|Base64)\\((.*)\\)$").find(rest)
                ?.also { rest = it.groupValues[2] }?.groupValues?.get(1)
            val include = mutableListOf<String>()
            val exclude = mutableListOf<String>()
            val replace = mutableListOf<Pair<String, String>>()
            directive.findAll(rest).forEach { match ->
                val values = match.groupValues[2].split('#').filter { it.isNotEmpty() }
                when (match.groupValues[1]) {
                    "包含" -> include += values
                    "不包含" -> exclude += values
                    else -> values.forEach {
                        // "from>>to" splits at the first ">>". Without it the target is "", and
                        // "空" on either side becomes "". An empty source is later skipped by
                        // applyReplace.
                        val pair = it.split(">>", limit = 2)
                        replace += pair[0].let { key -> if (key == "空") "" else key } to
                                (pair.getOrNull(1) ?: "").let { value -> if (value == "空") "" else value }
                    }
                }
                // Every copy of the directive is cut out, so only the pieces remain.
                rest = rest.replace(match.value, "")
            }
            // A piece splits at its first "&&". A piece equal to "空" is dropped.
            val parts = splitPlus(rest).mapNotNull {
                when {
                    it.contains("&&") -> Between(
                        Regex(
                            pattern(it.substringBefore("&&")) +
                                    "([\\s\\S]*?)" +
                                    pattern(it.substringAfter("&&"))
                        )
                    )
                    it == "空" -> null
                    else -> Literal(unescape(it))
                }
            }
            return Cut(parts, include, exclude, replace, decode)
        }

        // Splits on unescaped '+', keeping escape sequences intact.
        private fun splitPlus(input: String): List<String> {
            val out = mutableListOf<String>()
            val part = StringBuilder()
            var i = 0
            while (i < input.length) {
                // A backslash keeps its next character, so "a\+b+c" gives ["a\+b", "c"]. A
                // trailing lone backslash is kept as ordinary text.
                if (input[i] == '\\' && i + 1 < input.length) {
                    part.append(input[i]).append(input[i + 1])
                    i += 2
                    continue
                }
                if (input[i] == '+') {
                    out += part.toString()
                    part.clear()
                    i++
                    continue
                }
                part.append(input[i])
                i++
            }
            // The last piece is always added, so "a+" yields ["a", ""].
            out += part.toString()
            return out
        }

        private fun unescape(input: String): String =
            Regex("\\\\(.)").replace(input, "$1")

        // Turns a marker into a regex: "**" stays inside a tag, "*" matches anything, the rest is literal.
        private fun pattern(text: String): String {
            val out = StringBuilder()
            var i = 0
            while (i < text.length) {
                when {
                    // This case is checked first, so "\*" is a literal star, not a wildcard.
                    text[i] == '\\' && i + 1 < text.length -> {
                        out.append(Regex.escape(text[i + 1].toString()))
                        i += 2
                    }

                    // The double star is checked before the single one. For example, "<a**>"
                    // becomes "<a", then "[^>]*?", then ">".
                    text[i] == '*' && i + 1 < text.length && text[i + 1] == '*' -> {
                        out.append("[^>]*?")
                        i += 2
                    }

                    text[i] == '*' -> {
                        out.append("[\\s\\S]*?")
                        i++
                    }

                    else -> {
                        out.append(Regex.escape(text[i].toString()))
                        i++
                    }
                }
            }
            return out.toString()
        }
    }
}
