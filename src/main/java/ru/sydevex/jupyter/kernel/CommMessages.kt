/*
 * Reads comm fields from message content: a missing id or target gives null, and missing or
 * non-object data becomes an empty object.
 */
package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Парсинг тел сообщений comm протокола. */
object CommMessages {
    fun parseOpen(content: JsonObject): CommInfo? {
        // A JSON null comm_id gives null through contentOrNull, while a non-primitive one makes
        // jsonPrimitive throw.
        val id = content["comm_id"]?.jsonPrimitive?.contentOrNull ?: return null
        val target = content["target_name"]?.jsonPrimitive?.contentOrNull ?: return null
        return CommInfo(id, target, content["data"] as? JsonObject ?: EMPTY)
    }

    fun commId(content: JsonObject): String? = content["comm_id"]?.jsonPrimitive?.contentOrNull

    fun data(content: JsonObject): JsonObject = content["data"] as? JsonObject ?: EMPTY

    private val EMPTY = JsonObject(emptyMap())
}
