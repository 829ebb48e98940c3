/*
 * Groups a named list of JsEpisode values under one label.
 */
package dev.melvito.vod.js

data class JsLine(
    val name: String,
    val episodes: List<JsEpisode>,
)
