/*
 * Statically reads a rule script's source text without running it: comments are stripped first,
 * then regex probes pull quoted key values such as host and check for keys or call names. These
 * findings become a set of blockers and a Support value per stage. The blockers then downgrade the
 * stages before host, template, stages and blockers are packed into a RuleReport. analyze is the
 * only public entry point, and it strips comments first so that commented-out keys are not
 * counted.
 */
package dev.melvito.vod.js

import dev.melvito.vod.MediaRules

// A side-effect-free probe of a rule source: it statically extracts the exported
// metadata and classifies which stages the rule supports and which blockers stop it.
// Nothing here evaluates or executes the rule.
object RuleProbe {

    // Removes // and /* */ comments outside string literals; a "//" right after ':' is kept (URLs).
    internal fun stripComments(src: String): String {
        val out = StringBuilder(src.length)
        var i = 0
        var quote = 0.toChar()
        // quote holds the open string delimiter, or NUL while outside any string literal.
        while (i < src.length) {
            val c = src[i]
            if (quote != 0.toChar()) {
                out.append(c)
                // An escape copies the next character unchanged, so \" inside a string does not
                // close it.
                if (c == '\\' && i + 1 < src.length) { out.append(src[i + 1]); i += 2; continue }
                if (c == quote) quote = 0.toChar()
                i++
                continue
            }
            when {
                c == '"' || c == '\'' || c == '`' -> { quote = c; out.append(c); i++ }
                c == '/' && i + 1 < src.length && src[i + 1] == '/' && (i == 0 || src[i - 1] != ':') -> {
                    while (i < src.length && src[i] != '\n') i++
                }
                c == '/' && i + 1 < src.length && src[i + 1] == '*' -> {
                    val end = src.indexOf("*/", i + 2)
                    // An unterminated block comment drops everything up to the end of the source.
                    i = if (end < 0) src.length else end + 2
                }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString()
    }

    private fun field(src: String, name: String): String? {
        val re = Regex("""(?:^|[\s,{])['"]?$name['"]?\s*:\s*(['"`])((?:\\[\s\S]|(?!\1)[\s\S])*)\1""")
        return re.find(src)?.groupValues?.get(2)?.trim()
    }

    /**
     * This is true for any value type, as long as the key is followed by a colon.
     */
    private fun has(src: String, name: String): Boolean =
        Regex("""(?:^|[\s,{])['"]?$name['"]?\s*:""").containsMatchIn(src)

    fun analyze(src: String): RuleReport {
        require(src.length <= 512 * 1024) { "rule too large" }
        val code = stripComments(src)
        val host = field(code, "host").orEmpty()
        val template = field(code, "模板").orEmpty()

        val blockers = mutableSetOf<Blocker>()
        // An empty host adds no blocker.
        if (host.isNotEmpty() && !MediaRules.resourceAllowed(host, false)) blockers += Blocker.INSECURE_HOST
        if (code.contains("getProxyUrl") || has(code, "proxy_rule")) blockers += Blocker.LOCAL_PROXY
        if (Regex("""(?:^|[\s,{])['"]?sniffer['"]?\s*:\s*1""").containsMatchIn(code) || has(code, "isVideo")) blockers += Blocker.WEBVIEW_SNIFF
        if (code.contains("verifyCode") || code.contains("OCR_API")) blockers += Blocker.CAPTCHA
        if (Regex("""\brequire\s*\(""").containsMatchIn(code)) blockers += Blocker.REMOTE_CODE
        if (Regex("""\b(os|std)\.(open|read|write|loadFile|popen|exec)""").containsMatchIn(code)) blockers += Blocker.FILE_ACCESS

        val usesTemplate = template.isNotEmpty()

        val home = when {
            has(code, "推荐") || usesTemplate -> Support.YES
            has(code, "class_name") || has(code, "class_parse") -> Support.PARTIAL
            else -> Support.NO
        }
        val search = when {
            // Without a non-empty searchUrl string, search stays NO even when a template is set.
            field(code, "searchUrl").isNullOrEmpty() -> Support.NO
            usesTemplate || has(code, "搜索") -> Support.YES
            else -> Support.NO
        }
        val category = if (usesTemplate || has(code, "一级")) Support.YES else Support.NO
        val detail = if (usesTemplate || has(code, "二级")) Support.YES else Support.NO
        val play = playSupport(code)

        // linkedMapOf keeps the stages in HOME to PLAY order, and mapValues preserves that order
        // for callers.
        val stages = linkedMapOf(
            Stage.HOME to home,
            Stage.CATEGORY to category,
            Stage.SEARCH to search,
            Stage.DETAIL to detail,
            Stage.PLAY to play,
        )

        // Blockers only ever downgrade support; the rule is never executed here.
        val hostBlocked = Blocker.INSECURE_HOST in blockers
        val noPlayback = Blocker.WEBVIEW_SNIFF in blockers || Blocker.LOCAL_PROXY in blockers
        val needsNotImpl = Blocker.CAPTCHA in blockers || Blocker.REMOTE_CODE in blockers
        // Checks run in order of precedence. An insecure host makes every stage NO. Sniffing or a
        // proxy clears only PLAY. A captcha or require( caps YES at PARTIAL. For example, a
        // template rule calling require( reports HOME as PARTIAL.
        val adjusted = stages.mapValues { (stage, s) ->
            when {
                hostBlocked -> Support.NO
                stage == Stage.PLAY && noPlayback -> Support.NO
                s == Support.YES && needsNotImpl -> Support.PARTIAL
                else -> s
            }
        }

        return RuleReport(host, template, has(code, "hostJs"), adjusted, blockers)
    }

    private fun playSupport(src: String): Support {
        // Only a string-literal lazy is inspected; any other lazy value yields NO.
        val lazy = field(src, "lazy") ?: return Support.NO
        if (lazy.isBlank()) return Support.NO
        val selfHandle = Regex("""parse\s*:\s*0""").containsMatchIn(lazy)
        val directUrl = Regex("""m3u8\|mp4|\\\.m3u8|\.m3u8""").containsMatchIn(lazy) || selfHandle
        val usesJx = Regex("""(parse|jx)\s*:\s*1""").containsMatchIn(lazy) ||
            Regex("""else\s*\{\s*input\s*}""").containsMatchIn(lazy)
        return when {
            // For example, a lazy containing only parse:0 gives YES, while one with .m3u8 and jx:1
            // gives PARTIAL.
            directUrl && !usesJx -> Support.YES
            directUrl -> Support.PARTIAL
            else -> Support.NO
        }
    }
}
