package dev.melvito.vod

/** One episode of a [Line]. */
data class Episode(val title: String, val url: String, val resolve: Boolean = false)
