/*
 * Turns a kernel's complete_reply content into a CompleteResult, substituting empty matches or
 * zero cursors when fields are absent.
 */
package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object CompleteMessages {

    fun parse(content: JsonObject): CompleteResult {
        // A missing or non-array field gives an empty list; null and non-primitive entries are
        // skipped, while numbers keep their text.
        val matches = (content["matches"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .orEmpty()
        // A missing or non-integer value such as 7.5 becomes 0.
        val start = content["cursor_start"]?.jsonPrimitive?.intOrNull ?: 0
        val end = content["cursor_end"]?.jsonPrimitive?.intOrNull ?: 0
        return CompleteResult(matches, start, end)
    }
}
