/*
 * Holds one page of movies and whether more pages follow.
 */
package dev.melvito.vod

data class MoviePage(val movies: List<Movie>, val hasMore: Boolean)
