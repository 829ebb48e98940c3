package dev.melvito.vod.js

/** A request that [RequestBroker] hands to the host's transport. */
data class HostRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val timeout: Long,
)
