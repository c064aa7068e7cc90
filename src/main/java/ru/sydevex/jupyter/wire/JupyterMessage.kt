/*
 * Holds one Jupyter wire message as four JSON objects plus optional binary buffers, with read-only
 * accessors that pull string fields from the header and parent header, and a companion factory
 * that builds a fresh header.
 */
package ru.sydevex.jupyter.wire

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class JupyterMessage(
    val header: JsonObject,
    val parentHeader: JsonObject,
    val metadata: JsonObject,
    val content: JsonObject,
    val buffers: List<ByteArray> = emptyList(),
) {
    /**
     * Each accessor gives null when the key is absent, but throws if the value is an object or
     * array rather than a primitive.
     */
    val msgId: String? get() = header["msg_id"]?.jsonPrimitive?.content
    val msgType: String? get() = header["msg_type"]?.jsonPrimitive?.content
    val parentMsgId: String? get() = parentHeader["msg_id"]?.jsonPrimitive?.content
    val session: String? get() = header["session"]?.jsonPrimitive?.content

    companion object {
        /**
         * Shared empty object for a parent header, metadata or content that has no fields.
         */
        val EMPTY: JsonObject = JsonObject(emptyMap())

        /**
         * Each call without msgId gets a new random UUID, and date is written as Instant's
         * ISO-8601 UTC text.
         */
        fun newHeader(
            msgType: String,
            session: String,
            msgId: String = UUID.randomUUID().toString(),
            username: String = "anonymous",
            date: Instant = Instant.now(),
            version: String = "5.4",
        ): JsonObject = buildJsonObject {
            put("msg_id", msgId)
            put("session", session)
            put("username", username)
            put("date", date.toString())
            put("msg_type", msgType)
            put("version", version)
        }
    }
}
