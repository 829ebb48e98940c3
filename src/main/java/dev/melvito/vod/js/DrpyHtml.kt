/*
 * Evaluates rule strings against HTML with Jsoup. Every public call reparses its HTML, and no
 * state is shared between calls. A rule is split into ||-separated branches and &&-separated
 * steps. walk follows the steps from the parsed root, keeping only the first element each step
 * matches. selectAll applies one step: a CSS selector mixed with position filters, plus optional
 * --exclusions. pdfh and pd read one value, pdfa returns outer HTML for every match of the last
 * step, and pdfl joins pdfh and pd output per item.
 */
package dev.melvito.vod.js

import dev.melvito.vod.Web
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * 把 Jsoup 适配到上游 pdfh 使用的规则语义。
 *
 * 支持 eq/gt/lt/first/last 位置、--排除、||分支和&&逐段取值。
 */
object DrpyHtml {
    /**
     * Matches :eq(n), :gt(n) and :lt(n), where n may be negative, and also :first and :last. The
     * lookahead leaves :first-child or :last-of-type to Jsoup.
     */
    private val position = Regex(""":(eq|gt|lt)\((-?\d+)\)|:(first|last)(?![-\w])""")

    /**
     * Only input that starts with <html or contains <body is parsed as a full document; a snippet
     * such as "<li>a</li>" is wrapped in a body.
     */
    private fun root(html: String): Element {
        val start = html.trimStart()
        return if (start.startsWith("<html", true) || html.contains("<body", true)) {
            Jsoup.parse(html)
        } else {
            Jsoup.parseBodyFragment(html).body()
        }
    }

    /**
     * An invalid selector yields no elements instead of throwing, and duplicates are removed from
     * the combined result.
     */
    private fun query(scope: List<Element>, css: String): List<Element> {
        val selector = css.trim()
        if (selector.isEmpty()) return scope
        if (selector == "body") {
            return scope.map { it.ownerDocument()?.body() ?: it }.distinct()
        }
        return scope.flatMap {
            runCatching {
                it.select(selector).toList()
            }.getOrElse { emptyList() }
        }.distinct()
    }

    /**
     * Taking a list of five: eq(-1) resolves to index 4, gt(1) keeps items 2 to 4, and lt(-9)
     * resolves to -4, which is coerced to 0 and gives nothing.
     */
    private fun filter(list: List<Element>, m: MatchResult): List<Element> {
        val n = m.groupValues[2].toIntOrNull() ?: 0
        return when (m.groupValues[1].ifEmpty { m.groupValues[3] }) {
            "first" -> list.take(1)
            "eq" -> listOfNotNull(list.getOrNull(resolveIndex(list, n)))
            "gt" -> list.drop(resolveIndex(list, n) + 1)
            "lt" -> list.take(resolveIndex(list, n).coerceAtLeast(0))
            else -> list.takeLast(1)
        }
    }

    private fun resolveIndex(list: List<Element>, i: Int): Int = if (i < 0) list.size + i else i

    private fun selectAll(el: Element, step: String): List<Element> {
        val parts = step.split("--")
        var s = parts[0].trim()
        val excludes = parts.drop(1).map(String::trim)
        if (s.isEmpty()) return listOf(el)
        var list = listOf(el)
        var filters = 0
        while (true) {
            val m = position.find(s) ?: break
            val prefix = s.substring(0, m.range.first)
            // For "ul li:eq(1) a", "ul li" is queried, the second match is kept, and " a" is
            // queried after the loop. A blank prefix after the first filter, as in ":gt(0):lt(2)",
            // filters the current list again.
            if (prefix.isNotBlank() || filters == 0) list = query(list, prefix.ifBlank { "*" })
            list = filter(list, m)
            s = s.substring(m.range.last + 1)
            filters++
            if (s.isBlank()) break
        }
        if (s.isNotBlank() || filters == 0) list = query(list, s)
        if (excludes.isEmpty()) return list
        // Exclusions are removed from clones, so the parsed tree itself is left intact; invalid
        // exclusion selectors are ignored.
        return list.map(Element::clone).onEach { node ->
            excludes.forEach { expression ->
                runCatching { node.select(expression).remove() }
            }
        }
    }

    /**
     * Returns null as soon as any step matches nothing.
     */
    private fun walk(html: String, steps: List<String>): Element? {
        var element = root(html)
        for (step in steps) {
            element = selectAll(element, step).firstOrNull() ?: return null
        }
        return element
    }

    /**
     * Any other field is read as an attribute name; each ||-separated name is tried, and the first
     * non-empty value wins.
     */
    private fun take(el: Element, what: String): String = when (what) {
        "Text" -> el.text()
        "Html" -> el.html()
        "outerHtml" -> el.outerHtml()
        else -> what.split("||")
            .firstNotNullOfOrNull { field -> el.attr(field.trim()).takeIf { it.isNotEmpty() } }
            // style 开头的字段不读属性，返回空串。
            ?: if (what.startsWith("style")) "" else el.attr(what)
    }

    fun pdfh(html: String, rule: String): String {
        for (branch in rule.split("||")) {
            val chain = branch.split("&&").map(String::trim).filter(String::isNotEmpty)
            if (chain.isEmpty()) continue
            val last = chain.last()
            // The last segment is read as an attribute only when it is Text, Html or outerHtml, or
            // when it lacks selector characters and follows another step. So "a&&href" reads href,
            // while a lone "href" is queried as a tag.
            val lastIsAttribute = last == "Text" || last == "Html" || last == "outerHtml" ||
                (!Regex("""[.#\[\s>:]""").containsMatchIn(last) && chain.size > 1)
            val steps = if (lastIsAttribute) chain.dropLast(1) else chain
            val hit = walk(html, steps) ?: continue
            val value = if (lastIsAttribute) take(hit, last) else hit.outerHtml()
            // An empty value falls through to the next branch; if every branch fails, the result
            // is "".
            if (value.isNotEmpty()) return value.trim()
        }
        return ""
    }

    fun pd(html: String, rule: String, base: String): String =
        pdfh(html, rule).takeIf { it.isNotEmpty() }?.let {
            // A relative value is made absolute against base; if Web.absolute returns empty, the
            // raw value is kept.
            if (base.isEmpty()) it else Web.absolute(base, it).ifEmpty { it }
        }.orEmpty()

    fun pdfa(html: String, rule: String): List<String> {
        val chain = rule.split("&&").map(String::trim).filter(String::isNotEmpty)
        if (chain.isEmpty()) return emptyList()
        val owner = walk(html, chain.dropLast(1)) ?: return emptyList()
        // Only the last step selects all matches, and its position filters and exclusions still
        // apply.
        return selectAll(owner, chain.last()).map(Element::outerHtml)
    }

    fun pdfl(html: String, list: String, text: String, url: String, base: String): List<String> =
        pdfa(html, list).map { item -> "${pdfh(item, text)}$${pd(item, url, base)}" }
}
