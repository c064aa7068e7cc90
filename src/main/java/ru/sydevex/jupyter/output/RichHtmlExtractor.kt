package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Raw-structure access to the rich `text/html` in a MIME bundle, which may be a single
 * string or a list of strings.
 */
object RichHtmlExtractor {

    /** Returns the joined `text/html` of [bundle], or null if absent or not string-typed. */
    fun htmlFromBundle(bundle: JsonObject): String? {
        val el = bundle["text/html"] ?: return null
        // The list form is joined with no separator, and one non-string element makes the result
        // null rather than returning a partial document.
        return when (el) {
            is JsonPrimitive -> el.takeIf { it.isString }?.content
            is JsonArray -> el.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: return null }
                .joinToString("")
            else -> null
        }
    }
}
