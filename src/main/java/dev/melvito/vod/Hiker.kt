package dev.melvito.vod

import org.jsoup.nodes.Element

/**
 * Selector paths for rule files.
 * A path is `step&&step&&last`; each step is `selector` or
 * `selector,index`, where index is a number or negative from the end.
 */
object Hiker {
    /**
     * Picks the step's match by index; `body` on a document picks its body directly.
     */
    private fun pick(el: Element, step: String): Element? {
        val parts = step.trim().split(',')
        val sel = parts[0].trim()
        val index = parts.getOrNull(1)?.trim()?.toIntOrNull()
        val pool = if (sel == "body" && el.ownerDocument() != null && el === el.ownerDocument())
            listOfNotNull(el.ownerDocument()?.body())
        else runCatching { el.select(sel) }.getOrNull().orEmpty()
        if (pool.isEmpty()) return null
        val i = index ?: 0
        // Negative indexes count from the end: -1 among 3 matches picks index 2; an out-of-range
        // index gives null.
        return pool.getOrNull(if (i < 0) i + pool.size else i)
    }

    fun list(root: Element, rule: String?): List<Element> {
        if (rule.isNullOrBlank()) return emptyList()
        val steps = rule.split("&&")
        var el: Element = root
        for (step in steps.dropLast(1)) el = pick(el, step) ?: return emptyList()
        // Any index on the last step is dropped; every match of its selector is returned.
        val sel = steps.last().trim().substringBefore(',')
        return runCatching { el.select(sel) }.getOrNull().orEmpty().toList()
    }

    /** Reads one path; `a||b` falls through and `path!text` strips each text from the value. */
    fun value(root: Element, rule: String?): String {
        if (rule.isNullOrBlank()) return ""
        for (alt in rule.split("||")) {
            val fields = alt.split('!')
            val path = fields[0]
            val steps = path.split("&&")
            var el: Element? = root
            // A failed step leaves el null, which skips to the next `||` alternative.
            for (step in steps.dropLast(1)) el = pick(el ?: break, step)
            val node = el ?: continue
            val attr = steps.last().trim()
            var value = when {
                attr == "Text" -> node.text()
                attr == "Html" -> node.html()
                else -> node.attr(attr).ifBlank { node.selectFirst("[$attr]")?.attr(attr).orEmpty() }
            }
            fields.drop(1).forEach { value = value.replace(it, "") }
            value = value.trim()
            // A value left empty after stripping also falls through to the next alternative.
            if (value.isNotEmpty()) return value
        }
        return ""
    }
}
