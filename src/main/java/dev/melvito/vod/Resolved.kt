/*
 * Carries a resolved play URL with an optional media kind, headers and sniff flag.
 */
package dev.melvito.vod

data class Resolved(
    val url: String,
    val kind: MediaKind? = null,
    val headers: Map<String, String> = emptyMap(),
    val sniff: Boolean = false,
)
