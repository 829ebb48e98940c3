package dev.melvito.vod.js

/** One episode of a [JsLine]. */
data class JsEpisode(val name: String, val url: String)
