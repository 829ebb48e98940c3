/*
 * Seven blocking reasons that a Site can carry in its issue field.
 */
package dev.melvito.vod

/** 站点当前还不能使用时的原因。 */
enum class SiteIssue {
    PLUGIN,
    TYPE,
    KEY,
    ADDRESS,
    EXTENSION,
    RULE,
    FORM,
}
