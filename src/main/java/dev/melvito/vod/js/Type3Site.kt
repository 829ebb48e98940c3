package dev.melvito.vod.js

/** Type3 站点。 */
data class Type3Site(
    val key: String,
    val name: String,
    val kind: Type3Kind,
    /** 运行时加载的 URL，默认为 ""。 */
    val runtimeUrl: String = "",
    /** 规则 URL，默认为 ""。 */
    val ruleUrl: String = "",
    val searchable: Boolean = true,
)
