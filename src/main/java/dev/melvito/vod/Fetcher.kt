package dev.melvito.vod

/** Network access for the engines. */
interface Fetcher {
    /** GET [url] with [headers]; returns the response body, and throws when the fetch fails. */
    fun get(url: String, headers: Map<String, String>): String
}
