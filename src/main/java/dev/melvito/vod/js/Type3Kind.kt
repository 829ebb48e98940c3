package dev.melvito.vod.js

// Kinds of Type-3 rule address.
enum class Type3Kind {
    /**
     * Ordinals follow this order, so reordering the constants changes ordinal().
     */
    DRPY2,
    JAR,
    OTHER_JS,
    BAD_ADDRESS,
}
