package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Builders/parsers for the Jupyter stdin round-trip (`input()` support):
 *
 *   <- input_request  { "prompt": "...", "password": bool }   (notebook asks for stdin)
 *   -> input_reply    { "value": "user text" }                 (we answer it)
 */
object StdinMessages {

    /** `prompt` from an `input_request` content (empty if absent). */
    fun prompt(content: JsonObject): String =
        content["prompt"]?.jsonPrimitive?.content.orEmpty()

    /** `password` flag from an `input_request` content (false if absent or not a boolean). */
    fun isPassword(content: JsonObject): Boolean =
        content["password"]?.jsonPrimitive?.booleanOrNull ?: false

    /** Content for an `input_reply` carrying the user's [value]. */
    fun replyContent(value: String): JsonObject = buildJsonObject { put("value", value) }
}
