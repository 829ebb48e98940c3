/*
 * Describes one configured site, with its API address, type and any blocking issue.
 */
package dev.melvito.vod

data class Site(
    val key: String,
    val name: String,
    val api: String,
    val searchable: Boolean,
    val issue: SiteIssue? = null,
    val kind: SiteKind = SiteKind.CMS,
    val ext: String = "",
)
