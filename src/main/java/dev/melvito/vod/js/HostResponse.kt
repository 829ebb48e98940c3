package dev.melvito.vod.js

/** The transport's answer to a [HostRequest]. */
data class HostResponse(
    val code: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
