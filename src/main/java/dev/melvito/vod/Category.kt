package dev.melvito.vod

/** A category an engine can browse by. */
data class Category(val id: String, val name: String)
