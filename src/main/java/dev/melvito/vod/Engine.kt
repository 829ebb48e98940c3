/*
 * Defines what a site engine supplies: paged browsing and search, optional categories, detail
 * lookup and play-URL resolution. Category browsing falls back to plain browse, and stream wraps
 * any resolved URL with MediaRules.entry.
 */
package dev.melvito.vod

interface Engine {
    fun browse(page: Int): MoviePage
    fun categories(): List<Category> = emptyList()
    fun browse(page: Int, category: String): MoviePage = browse(page)
    fun detail(id: String): Movie?
    fun resolve(url: String): String?

    fun stream(url: String): Resolved? = resolve(url)?.let { raw ->
        Resolved(raw, MediaRules.entry(raw, false))
    }

    fun search(word: String, page: Int): MoviePage
}
