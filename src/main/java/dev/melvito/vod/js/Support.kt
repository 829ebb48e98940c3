package dev.melvito.vod.js

// Per-stage support classification.
enum class Support { YES, PARTIAL, NO }
