// An example of the dev.melvito.vod library (README, "Start"): lists the sites of a config file and
// prints the first page of one of them. -Dvod.fixture=true turns on the library's fixture mode, in
// which it also accepts its fixture address http://127.0.0.1:8787.
package dev.melvito.vod.example

import dev.melvito.vod.Catalog
import dev.melvito.vod.ConfigDecoder
import dev.melvito.vod.Engines
import dev.melvito.vod.Fetcher
import dev.melvito.vod.SiteKind
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** A plain Fetcher over HTTP(S). */
object Http : Fetcher {
    override fun get(url: String, headers: Map<String, String>): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        headers.forEach(connection::setRequestProperty)
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}: $url")
            return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}

/** Arguments: a config file, and optionally the key of a site whose first page to print. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "arguments: CONFIG_FILE [SITE_KEY]" }
    val fixture = System.getProperty("vod.fixture") == "true"
    val sites = Catalog.sites(ConfigDecoder.decode(File(args[0]).readBytes()), fixture)
    for (site in sites) println("${site.key}\t${site.name}\t${site.kind}\t${site.issue ?: "-"}")
    val key = args.getOrNull(1) ?: return
    val site = sites.firstOrNull { it.key == key } ?: error("no site $key")
    check(site.issue == null) { "site $key: ${site.issue}" }
    val page = if (site.kind == SiteKind.CMS) Catalog.page(Http.get(site.api, emptyMap()), 1, fixture)
    else Engines.create(site, Http, fixture).browse(1)
    println("$key, page 1:")
    for (movie in page.movies) println(movie.name)
}
