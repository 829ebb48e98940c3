/*
 * Holds one published release with its checksum and localized notes.
 */
package dev.melvito.vod

data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minVersionCode: Long?,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: Map<String, String>,
) {
    /**
     * Any language starting with zh reads the zh note; otherwise it tries the given tag, then en,
     * then the first note, and finally an empty string.
     */
    fun notesFor(language: String): String =
        notes[if (language.startsWith("zh")) "zh" else language]
            ?: notes["en"]
            ?: notes.values.firstOrNull().orEmpty()
}
