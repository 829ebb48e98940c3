/*
 * Builds a static on-demand DASH MPD XML string from a JSON object that holds a duration and
 * arrays of video and audio tracks, and wraps that XML in a base64 data URL or unwraps it again.
 * manifest gets filtered tracks from tracks, keeps the highest-bandwidth ones and renders each
 * through rep. rep escapes every attribute and URL value with esc. dataUrl and fromDataUrl share
 * PREFIX, so fromDataUrl accepts only URLs in the form dataUrl produces.
 */
package dev.melvito.vod

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object BiliDash {
    const val PREFIX = "data:application/dash+xml;base64,"

    /** Content of the first of [keys] that holds a non-null primitive, or an empty string. */
    internal fun firstString(obj: JsonObject, vararg keys: String): String =
        keys.firstNotNullOfOrNull { (obj[it] as? JsonPrimitive)?.contentOrNull }.orEmpty()

    /**
     * Returns null when duration is not a whole number or no video track survives filtering; with
     * no audio track the audio AdaptationSet is simply left out. A missing or non-numeric
     * bandwidth sorts as 0, so video bandwidths 800, "x", 1200, 500 keep 1200, 800, 500.
     */
    fun manifest(dash: JsonObject, fixture: Boolean = false): String? {
        val duration = (dash["duration"] as? JsonPrimitive)?.longOrNull ?: return null
        val videos = tracks(dash, fixture, "video", requireAvc = true)
            .sortedByDescending { firstString(it, "bandwidth").toLongOrNull() ?: 0L }
            .take(3)
        val audios = tracks(dash, fixture, "audio", requireAvc = false)
            .sortedByDescending { firstString(it, "bandwidth").toLongOrNull() ?: 0L }
            .take(1)
        if (videos.isEmpty()) return null
        val videoSet = videos.mapIndexed { index, item -> rep(item, index, video = true) }.joinToString("")
        val audioSet = if (audios.isEmpty()) "" else
            """<AdaptationSet contentType="audio" segmentAlignment="true" startWithSAP="1">""" +
                audios.mapIndexed { index, item -> rep(item, index, video = false) }.joinToString("") +
                "</AdaptationSet>"
        return """<?xml version="1.0" encoding="UTF-8"?>""" +
            """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" """ +
            """type="static" mediaPresentationDuration="PT${duration}S" minBufferTime="PT1.5S">""" +
            """<Period duration="PT${duration}S">""" +
            """<AdaptationSet contentType="video" segmentAlignment="true" startWithSAP="1">$videoSet</AdaptationSet>$audioSet</Period></MPD>"""
    }

    /**
     * A missing or non-array key yields an empty list, and non-object entries are dropped. The
     * base URL is read under either spelling before it is checked with MediaRules.resourceAllowed,
     * and with requireAvc the codecs must start with "avc".
     */
    private fun tracks(
        dash: JsonObject,
        fixture: Boolean,
        key: String,
        requireAvc: Boolean,
    ) = (dash[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().filter { item ->
        val baseUrl = firstString(item, "baseUrl", "base_url")
        MediaRules.resourceAllowed(baseUrl, fixture) && (!requireAvc || firstString(item, "codecs").startsWith("avc"))
    }

    /**
     * Ids follow sorted position, v0 to v2 and a0. SegmentBase is written only when an
     * initialization range exists, and indexRange may then still be empty.
     */
    private fun rep(obj: JsonObject, index: Int, video: Boolean): String {
        val segment = (obj["segment_base"] ?: obj["SegmentBase"]) as? JsonObject
        val initialization = segment?.let { firstString(it, "initialization", "Initialization") }.orEmpty()
        val indexRange = segment?.let { firstString(it, "index_range", "indexRange") }.orEmpty()
        val videoAttrs = if (video) {
            """ width="${esc(firstString(obj, "width"))}" height="${esc(firstString(obj, "height"))}" frameRate="${esc(firstString(obj, "frameRate", "frame_rate"))}""""
        } else ""
        return """<Representation id="${if (video) "v" else "a"}$index" bandwidth="${esc(firstString(obj, "bandwidth"))}" codecs="${esc(firstString(obj, "codecs"))}" mimeType="${esc(firstString(obj, "mimeType", "mime_type"))}"$videoAttrs>""" +
            "<BaseURL>${esc(firstString(obj, "baseUrl", "base_url"))}</BaseURL>" +
            (if (initialization.isNotEmpty()) """<SegmentBase indexRange="${esc(indexRange)}"><Initialization range="${esc(initialization)}"/></SegmentBase>""" else "") +
            "</Representation>"
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped twice.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun dataUrl(mpd: String): String = PREFIX + Base64.getEncoder().encodeToString(mpd.toByteArray())

    /**
     * Invalid base64 makes the decoder throw, which runCatching turns into null, just like a wrong
     * prefix.
     */
    fun fromDataUrl(url: String): String? {
        if (!url.startsWith(PREFIX)) return null
        return runCatching { String(Base64.getDecoder().decode(url.removePrefix(PREFIX))) }.getOrNull()
    }
}
