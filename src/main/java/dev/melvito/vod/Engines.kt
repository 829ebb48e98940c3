package dev.melvito.vod

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object Engines {
    fun create(site: Site, fetch: Fetcher, fixture: Boolean): Engine {
        return when (site.kind) {
            SiteKind.XBPQ, SiteKind.XYQ, SiteKind.BILI -> {
                // The ext is either inline JSON rules or a URL to fetch them from.
                val text = if (site.ext.trimStart().startsWith("{")) site.ext else fetch.get(site.ext, emptyMap())
                // Only these three kinds read rules from the ext.
                val rules = Rules.parse(text)
                when (site.kind) {
                    SiteKind.XBPQ -> XbpqEngine(rules, fetch, fixture)
                    SiteKind.XYQ -> XyqEngine(rules, fetch, fixture)
                    else -> BiliEngine(rules, fetch, fixture)
                }
            }
            SiteKind.APPYS -> AppYsEngine(site.ext, fetch, fixture)
            // These kinds never get an Engine, and calling create with one throws
            // IllegalStateException.
            SiteKind.CMS -> error("CMS sites use Catalog.page")
            SiteKind.JS -> error("JS sites run in the app's isolated sandbox")
            SiteKind.JAR -> error("jar sites run in the spider plugin app")
            SiteKind.NAS -> error("shares are read by the app")
        }
    }
}

/** Engines whose `ext` names a rule file. */
val Site.usesRuleFile: Boolean
    get() = kind == SiteKind.XBPQ || kind == SiteKind.XYQ ||
            kind == SiteKind.BILI || kind == SiteKind.JS

/** The rule file's address; for JS sites it follows the first line of `ext`. */
val Site.ruleUrl: String
    get() = if (kind == SiteKind.JS) ext.substringAfter('\n') else ext

/** Applies a fetched rule file to a rule-file site; a missing or unusable rule marks it with [SiteIssue.RULE]. */
fun Site.withRule(raw: String?, fixture: Boolean): Site {
    // An `ext` starting with `{` is inline content, not a rule address, so the site is returned
    // unchanged.
    if (!usesRuleFile || ext.trimStart().startsWith("{")) return this
    if (kind == SiteKind.JS) return withJsRule(raw, fixture)
    if (kind != SiteKind.BILI) return withJsonRule(raw, fixture)
    val json = raw?.let { runCatching { Rules.parse(it) }.getOrNull() }
        ?: return copy(issue = SiteIssue.RULE)
    return if (json["classes"] is JsonArray) copy(api = "https://www.bilibili.com/")
    else copy(issue = SiteIssue.RULE)
}

/** JS sources take the origin of the rule's `host` entry as their api. */
fun Site.withJsRule(raw: String?, fixture: Boolean): Site {
    raw ?: return copy(issue = SiteIssue.RULE)
    // A body that never mentions `rule` is rejected before any parsing.
    if (!raw.contains("rule")) return copy(issue = SiteIssue.RULE)
    // Only an http(s) `host` value in single, double or backtick quotes counts; otherwise host
    // stays empty.
    val host = Regex("""host\s*:\s*['"`](https?://[^'"`]+)['"`]""")
        .find(raw)?.groupValues?.get(1)?.let { Web.origin(it) } ?: ""
    if (unplayableForm(name, host, raw))
        return copy(api = if (host.isEmpty()) api else "$host/", issue = SiteIssue.FORM)
    // Without a host the site keeps its api and gets no issue.
    if (host.isEmpty()) return this
    return copy(api = "$host/",
        issue = if (MediaRules.resourceAllowed("$host/", fixture)) null else SiteIssue.ADDRESS)
}

/** An official host, a live/drive-style site name, or a rule that goes through a local proxy or cloud drive. */
fun unplayableForm(name: String, host: String, rule: String) =
    host.isNotEmpty() && MediaRules.official(host) ||
        Regex("""^[^\p{L}]*(官源|直播|体育|广播|网盘|磁力)\s*[|｜┃•·]""").containsMatchIn(name) ||
        Regex("""127\.0\.0\.1:9978/proxy|do=(quark|ali|uc|115)\b""").containsMatchIn(rule)

private fun Site.withJsonRule(rule: String?, fixture: Boolean): Site {
    val json = rule?.let { runCatching { Rules.parse(it) }.getOrNull() }
        ?: return copy(issue = SiteIssue.RULE)
    // Keys are tried in order; the first value that yields a non-empty origin sets the api.
    val host = listOf("主页url", "首页推荐链接", "网站地址", "分类url", "分类链接", "homeUrl", "class_url")
        .firstNotNullOfOrNull { (json[it] as? JsonPrimitive)?.contentOrNull?.let { c -> Web.origin(c) }?.takeIf { o -> o.isNotEmpty() } }
        ?: return copy(issue = SiteIssue.RULE)
    return copy(api = "$host/",
        issue = if (MediaRules.resourceAllowed("$host/", fixture)) null else SiteIssue.ADDRESS)
}

/** Resolves a paged-call endpoint template to the URL its page needs. */
fun pageTemplate(template: String, page: Int): String {
    // A trailing `[...]` or `[firstPage=...]` names the page-1 URL: "/t/{pg}.html[/t/index.html]"
    // gives "/t/index.html" for page 1 and "/t/{pg}.html" otherwise.
    val match = Regex("""\[(?:firstPage=)?([^\]]+)]$""").find(template) ?: return template
    return if (page == 1) match.groupValues[1] else template.removeSuffix(match.value)
}
