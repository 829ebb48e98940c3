package dev.melvito.vod.js

// The JS rule stages whose support is reported.
enum class Stage { HOME, CATEGORY, SEARCH, DETAIL, PLAY }
