/*
 * Encodes and decodes the JSON text frames of a Jupyter channels websocket. buildMessage assembles
 * an outbound frame and returns its fresh message id alongside the text, so a caller can match
 * later replies whose parent_header carries that id. parse reads an inbound frame into its channel
 * name and a JupyterMessage.
 */
package ru.sydevex.jupyter.remote

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.sydevex.jupyter.wire.JupyterMessage

/**
 * Channels websocket framing: each text frame is one JSON message carrying
 * a top-level `channel` discriminator.
 */
object JupyterWsProtocol {

    private val JSON = Json { ignoreUnknownKeys = true }

    /**
     * Build an outbound frame. Returns the `header.msg_id` together with the
     * frame's JSON text. Always fills `parent_header`.
     */
    fun buildMessage(
        channel: String,
        msgType: String,
        content: JsonObject,
        session: String,
        parentHeader: JsonObject = JupyterMessage.EMPTY,
    ): Pair<String, String> {
        // A random UUID on each call gives every outbound frame its own message id.
        val msgId = UUID.randomUUID().toString()
        val header = JupyterMessage.newHeader(msgType, session, msgId, "openide")
        val json = buildJsonObject {
            put("header", header)
            put("parent_header", parentHeader)
            put("metadata", JupyterMessage.EMPTY)
            put("content", content)
            put("channel", channel)
            // Buffers is always written as an empty array, so no binary parts go with outbound
            // frames.
            putJsonArray("buffers") {}
        }.toString()
        return msgId to json
    }

    /** Parse an inbound frame, returning its channel and message. */
    fun parse(text: String): Pair<String, JupyterMessage>? {
        val obj = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return null
        // A frame without a channel string is rejected with null.
        val channel = obj["channel"]?.jsonPrimitive?.contentOrNull ?: return null
        // Missing or non-object sections become EMPTY, so a frame carrying only a channel still
        // yields a message with four empty parts.
        val header = obj["header"] as? JsonObject ?: JupyterMessage.EMPTY
        val parent = obj["parent_header"] as? JsonObject ?: JupyterMessage.EMPTY
        val metadata = obj["metadata"] as? JsonObject ?: JupyterMessage.EMPTY
        val content = obj["content"] as? JsonObject ?: JupyterMessage.EMPTY
        return channel to JupyterMessage(header, parent, metadata, content)
    }
}
