package dev.melvito.vod.js

// Hard limits for the JavaScript sandbox.
data class SandboxLimits(
    // Engine CPU budget per invocation.
    val cpuMillis: Long = 3_000,
    // Wall-clock cap per invocation.
    val wallMillis: Long = 20_000,
    // Guest heap cap in bytes.
    val memoryBytes: Long = 32L * 1024 * 1024,
    // Maximum rule script size.
    val maxScriptBytes: Int = 512 * 1024,
    // Per-invocation request budget, caps, and cumulative response ceiling.
    val maxRequests: Int = 8,
    val maxRequestBodyBytes: Int = 64 * 1024,
    val maxResponseBytes: Long = 2 * 1024 * 1024,
    val maxTotalResponseBytes: Long = 6 * 1024 * 1024,
    val requestTimeoutMillis: Long = 15_000,
    // Maximum output size in characters per call.
    val maxOutputChars: Int = 2 * 1024 * 1024,
)
