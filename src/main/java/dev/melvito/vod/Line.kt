package dev.melvito.vod

/** A named play line and its episodes. */
data class Line(val name: String, val episodes: List<Episode>)
