/*
 * Pulls the text/latex entry out of a MIME bundle as one string, accepting either a single string
 * or an array of string chunks that are joined.
 */
package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object LatexExtractor {

    fun latexFromBundle(bundle: JsonObject): String? {
        val el = bundle["text/latex"] ?: return null
        return when (el) {
            is JsonPrimitive -> if (el.isString) el.content else null
            is JsonArray -> {
                val parts = ArrayList<String>(el.size)
                for (item in el) {
                    // One non-string item rejects the whole value instead of being skipped, so
                    // ["a", 1] yields null.
                    val p = item as? JsonPrimitive ?: return null
                    if (!p.isString) return null
                    parts.add(p.content)
                }
                parts.joinToString("")
            }
            else -> null
        }
    }
}
