/*
 * Turns category data into a de-duplicated, capped list of Category values, either from the
 * "class" array of a parsed JSON response or from rule strings of names and optional ids. cms
 * parses the raw text and hands the array to list, while rule splits its strings on '#' or '&'
 * itself. Both keep the first entry per id and then cut to LIMIT.
 */
package dev.melvito.vod

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object Categories {
    /**
     * Upper bound on the results of list and rule, applied after de-duplication.
     */
    private const val LIMIT = 60

    fun cms(raw: String): List<Category> {
        // A throwing parse yields an empty list instead of an exception.
        val root = runCatching { Rules.parse(raw) }.getOrNull() ?: return emptyList()
        // A missing or non-array "class" field becomes an empty array, so the result is empty.
        return list(root["class"] as? JsonArray ?: JsonArray(emptyList()), "type_id", "type_name")
    }

    fun list(rows: List<JsonElement>, idKey: String = "type_id", nameKey: String = "type_name"): List<Category> =
        rows.mapNotNull { (it as? JsonObject)?.let { row ->
            val id = row.firstString(idKey, "id", "type_id") ?: return@let null
            val name = row.firstString(nameKey, "name", "type_name") ?: return@let null
            Category(id, Web.text(name))
        } }.distinctBy { it.id }.take(LIMIT)

    // First trimmed, non-empty value among the keys that isn't the literal "null".
    private fun JsonObject.firstString(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
    }

    fun rule(names: String?, ids: String?): List<Category> {
        val n = names.orEmpty().trim()
        if (n.isEmpty()) return emptyList()
        // Example: names "Movies$1#TV$2" splits into two parts containing '$', giving
        // Category("1", "Movies") and Category("2", "TV").
        val parsed = n.split('#', '&').map { it.trim() }.filter { it.isNotEmpty() }
        val out = if (parsed.any { it.contains('$') }) {
            // label$id pairs
            parsed.mapNotNull {
                val label = it.substringBefore('$').trim()
                // The empty default means a part without '$' gets an empty id and is dropped.
                val id = it.substringAfter('$', "").trim()
                if (label.isEmpty() || id.isEmpty()) null else Category(id, label)
            }
        } else {
            val i = ids.orEmpty().split('#', '&').map { it.trim() }
            // Pairing is by position: names "A#B" with ids "7" give ids "7" and "B", since a
            // missing or blank id falls back to the label.
            parsed.mapIndexed { index, label -> Category(i.getOrNull(index)?.takeIf { it.isNotEmpty() } ?: label, label) }
        }
        return out.distinctBy { it.id }.take(LIMIT)
    }
}
