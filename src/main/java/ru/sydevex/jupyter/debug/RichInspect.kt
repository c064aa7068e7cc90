package ru.sydevex.jupyter.debug

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Helpers for turning a rich inspect response body into text.
 */
object RichInspect {
    /** Flatten a response body (or its `data` object) into `MIME → data` pairs. */
    fun mimeBundle(body: JsonObject?): Map<String, String> {
        // Uses the data object when present, else the body itself; e.g.
        // {"data":{"text/plain":"1"}} and {"text/plain":"1"} both give text/plain → 1.
        val data = (body?.get("data") as? JsonObject) ?: body ?: return emptyMap()
        // Keeps the response's MIME order, which decides the last-resort pick in bestText.
        val out = LinkedHashMap<String, String>()
        for ((mime, value) in data) {
            (value as? JsonPrimitive)?.contentOrNull?.let { out[mime] = it }
        }
        return out
    }

    /** Choose the richest sensible text representation for a popup. */
    fun bestText(body: JsonObject?): String? {
        val data = mimeBundle(body)
        // Plain text first, then HTML with its tags removed, then the first remaining entry.
        return data["text/plain"]
            ?: data["text/html"]?.let { stripHtml(it) }
            ?: data.values.firstOrNull()
    }

    /** Cheap HTML → text. */
    private fun stripHtml(html: String): String =
        html.replace(Regex("<[^>]+>"), " ").replace("&nbsp;", " ").replace(Regex("[ \\t]+"), " ").trim()
}
