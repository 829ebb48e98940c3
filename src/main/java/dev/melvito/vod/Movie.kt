/*
 * Immutable record of one title with its lines; backdrop defaults empty.
 */
package dev.melvito.vod

data class Movie(val id: String, val name: String, val year: String, val poster: String, val note: String, val description: String, val lines: List<Line>, val backdrop: String = "")
