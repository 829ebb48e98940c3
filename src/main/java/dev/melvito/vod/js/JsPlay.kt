/*
 * Models a playback result: a direct URL with optional MediaKind, a page URL, both with headers,
 * or two data-free outcomes.
 */
package dev.melvito.vod.js

import dev.melvito.vod.MediaKind

sealed interface JsPlay {
    data class Direct(
        val url: String,
        val kind: MediaKind?,
        val headers: Map<String, String>,
    ) : JsPlay

    data class Page(
        val url: String,
        val headers: Map<String, String>,
    ) : JsPlay

    data object NeedsParser : JsPlay

    data object Rejected : JsPlay
}
