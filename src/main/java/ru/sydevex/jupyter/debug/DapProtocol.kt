/*
 * Builds outgoing debug-adapter request objects and reads incoming JSON messages, telling
 * responses from events by their type field before decoding them into DapResponse or DapEvent.
 */
package ru.sydevex.jupyter.debug

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object DapProtocol {

    val EMPTY: JsonObject = JsonObject(emptyMap())

    /** Builds a DAP request message. */
    fun buildRequest(seq: Int, command: String, arguments: JsonObject = EMPTY): JsonObject =
        buildJsonObject {
            put("type", "request")
            put("seq", seq)
            put("command", command)
            put("arguments", arguments)
        }

    /**
     * Unknown keys are ignored, so extra message fields don't make decoding fail.
     */
    private val JSON = Json { ignoreUnknownKeys = true }

    fun parseResponse(content: JsonObject): DapResponse =
        JSON.decodeFromJsonElement(DapResponse.serializer(), content)

    fun parseEvent(content: JsonObject): DapEvent =
        JSON.decodeFromJsonElement(DapEvent.serializer(), content)

    /**
     * Null when type is absent or JSON null; throws if type isn't a primitive.
     */
    fun typeOf(content: JsonObject): String? = content["type"]?.jsonPrimitive?.contentOrNull

    fun isResponse(content: JsonObject): Boolean = typeOf(content) == "response"

    fun isEvent(content: JsonObject): Boolean = typeOf(content) == "event"
}
