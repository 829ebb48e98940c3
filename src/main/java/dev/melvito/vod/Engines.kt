package dev.melvito.vod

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
