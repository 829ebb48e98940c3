package dev.melvito.vod.js

// Thrown when a rule attempts an operation the sandbox denies.
class SandboxDenied(reason: String) : RuntimeException(reason)
