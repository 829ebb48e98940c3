package dev.melvito.vod

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** OTA update manifest parsing. Parsing never throws: [parse] returns null for a bad
 * schema or a bad required field; a note that is not a string is dropped. */
object Updates {
    const val SCHEMA = 1
    const val MAX_MANIFEST_BYTES = 64 * 1024
    const val MAX_APK_BYTES: Long = 512L * 1024 * 1024

    private val packageRegex = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    private val hex = Regex("[0-9a-f]{64}")

    /** Parse a manifest, resolving relative urls against [base] (the manifest URL). */
    fun parse(text: String, base: String): UpdateManifest? = runCatching {
        if (text.length > MAX_MANIFEST_BYTES) return null
        val root = Json.parseToJsonElement(text).jsonObject
        if (root.int("schema") != SCHEMA.toLong()) return null
        val app = release(root["app"], base) ?: return null
        // An absent or JSON-null plugin means no plugin, but a plugin that is present and invalid
        // rejects the whole manifest.
        val plugin = root["plugin"]?.let { if (it is JsonNull) null else it }?.let { release(it, base) ?: return null }
        UpdateManifest(published = root.str("published").orEmpty(), app = app, plugin = plugin)
    }.getOrNull()

    private fun release(e: JsonElement?, base: String): UpdateRelease? {
        val o = e as? JsonObject ?: return null
        val pkg = o.str("package")?.takeIf { packageRegex.matches(it) } ?: return null
        val versionCode = o.int("versionCode")?.takeIf { it > 0 } ?: return null
        val versionName = o.str("versionName")?.takeIf { it.isNotBlank() && it.length <= 64 } ?: return null
        // An absent or null minimum is allowed, but one of the wrong type rejects the release.
        val minVersionCode = when (o["minVersionCode"]) {
            null, is JsonNull -> null
            else -> o.int("minVersionCode") ?: return null
        }
        // The minimum must lie in 1..versionCode, so versionCode 10 with a minimum of 12 is
        // rejected.
        if (minVersionCode != null && (minVersionCode <= 0 || minVersionCode > versionCode)) return null
        val size = o.int("size")?.takeIf { it in 1..MAX_APK_BYTES } ?: return null
        // Uppercase digests are accepted because they are lowercased before matching.
        val sha = o.str("sha256")?.lowercase()?.takeIf { hex.matches(it) } ?: return null
        val url = o.str("url")?.let { resolve(base, it) } ?: return null
        // Non-string notes are dropped, and each kept note is capped at 4000 chars.
        val notes = (o["notes"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it.take(4000) }
        }?.toMap().orEmpty()
        return UpdateRelease(pkg, versionCode, versionName, minVersionCode, url, size, sha, notes)
    }

    /** Resolve a (possibly relative) [ref] against [base]; only http(s) results are allowed. */
    private fun resolve(base: String, ref: String): String? = runCatching {
        // Relative refs resolve against the manifest URL, so "app.apk" lands beside the manifest
        // file.
        val resolved = URI(base).resolve(URI(ref.trim()))
        if (resolved.scheme == "https" || resolved.scheme == "http") resolved.toString() else null
    }.getOrNull()

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Only unquoted integers count: "5", 1.5 and booleans give null, so such a required field
     * rejects the release.
     */
    private fun JsonObject.int(k: String): Long? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /** True when [release] is a newer version than [installed]. */
    fun newer(installed: Long, release: UpdateRelease): Boolean = release.versionCode > installed

    /** True when [release] is newer and the installed version predates its required minimum. */
    fun required(installed: Long, release: UpdateRelease): Boolean =
        newer(installed, release) && release.minVersionCode != null && installed < release.minVersionCode

    /** True when a recheck of the manifest is due (auto-check on, and [intervalMs] since the
     * last check — or the wall clock moved backwards). */
    fun checkDue(auto: Boolean, lastCheck: Long, now: Long, intervalMs: Long = 12L * 60 * 60 * 1000): Boolean =
        auto && (now - lastCheck >= intervalMs || now < lastCheck)
}
