package ru.sydevex.jupyter.wire

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.zeromq.ZMQ

/**
 * Wire framing utilities for Jupyter messages.
 *
 * Encode: takes a [JupyterMessage] and a [HmacSigner] and a [ZMQ.Socket],
 * sends the multi-part message: delimiter + signature + 4 JSON frames +
 * any binary buffers.
 *
 * Decode: reads from socket, splits at the `<IDS|MSG>` delimiter, verifies
 * the HMAC signature against the four JSON frames (header/parent/metadata/
 * content), then parses each frame into a JsonObject and wraps as
 * [JupyterMessage].
 */
object WireFramer {

    private const val DELIMITER_TEXT = "<IDS|MSG>"
    private val DELIMITER_BYTES = DELIMITER_TEXT.toByteArray(Charsets.UTF_8)

    fun send(socket: ZMQ.Socket, signer: HmacSigner, message: JupyterMessage) {
        val headerBytes = message.header.toString().toByteArray(Charsets.UTF_8)
        val parentBytes = message.parentHeader.toString().toByteArray(Charsets.UTF_8)
        val metadataBytes = message.metadata.toString().toByteArray(Charsets.UTF_8)
        val contentBytes = message.content.toString().toByteArray(Charsets.UTF_8)

        // Only the four JSON frames are signed, in this order, and buffers are not. decode
        // verifies the same list in the same order, so both must change together.
        val sig = signer.sign(listOf(headerBytes, parentBytes, metadataBytes, contentBytes))

        // Compose multi-part send. Order: delim, sig, header, parent, metadata, content, buffers...
        socket.sendMore(DELIMITER_BYTES)
        socket.sendMore(sig)
        socket.sendMore(headerBytes)
        socket.sendMore(parentBytes)
        socket.sendMore(metadataBytes)
        if (message.buffers.isEmpty()) {
            // Sending with flags 0 (no more-flag) closes the multipart message. It must be the
            // final frame: content when there are no buffers, otherwise the last buffer.
            socket.send(contentBytes, 0)
        } else {
            socket.sendMore(contentBytes)
            val last = message.buffers.size - 1
            message.buffers.forEachIndexed { idx, buf ->
                if (idx == last) socket.send(buf, 0) else socket.sendMore(buf)
            }
        }
    }

    /**
     * Receive a multi-part message. If [timeoutMs] is non-negative it is set
     * as the socket's receive timeout. Returns null when no first frame
     * arrives.
     *
     * Throws [IllegalArgumentException] if the message is malformed and
     * [HmacMismatchException] if it fails HMAC verification.
     */
    fun receive(socket: ZMQ.Socket, signer: HmacSigner?, timeoutMs: Int = -1): JupyterMessage? {
        // The timeout stays set on the socket for later receives.
        if (timeoutMs >= 0) socket.setReceiveTimeOut(timeoutMs)
        val first = socket.recv() ?: return null
        val frames = mutableListOf(first)
        while (socket.hasReceiveMore()) {
            // A null mid-message ends the loop with a partial list. decode then rejects it if
            // fewer than five frames follow the delimiter.
            frames += socket.recv() ?: break
        }
        return decode(frames, signer)
    }

    /**
     * Decode a fully-received multi-part message frame list.
     *
     * Layout:
     *   [identity…] <IDS|MSG> sig header parent metadata content [buffers…]
     *
     * Frames preceding `<IDS|MSG>` are skipped.
     */
    fun decode(frames: List<ByteArray>, signer: HmacSigner?): JupyterMessage {
        val delimIdx = frames.indexOfFirst { it.contentEquals(DELIMITER_BYTES) }
        require(delimIdx >= 0) { "malformed message — no <IDS|MSG> delimiter in ${frames.size} frames" }
        // The delimiter, signature and four JSON frames must all be present. For example, with one
        // identity frame the delimiter sits at index 1, so at least 7 frames are required.
        require(frames.size >= delimIdx + 6) {
            "malformed message — expected 5 payload frames after delimiter, got ${frames.size - delimIdx - 1}"
        }

        val sigBytes = frames[delimIdx + 1]
        val headerBytes = frames[delimIdx + 2]
        val parentBytes = frames[delimIdx + 3]
        val metadataBytes = frames[delimIdx + 4]
        val contentBytes = frames[delimIdx + 5]
        val buffers = if (frames.size > delimIdx + 6) frames.subList(delimIdx + 6, frames.size) else emptyList()

        signer?.let {
            // Verification runs before parsing, so a tampered frame fails as a mismatch rather
            // than a parse error.
            if (!it.verify(listOf(headerBytes, parentBytes, metadataBytes, contentBytes), sigBytes)) throw HmacMismatchException(
                "HMAC signature mismatch — message dropped (header=${String(headerBytes, Charsets.UTF_8).take(100)})"
            )
        }

        return JupyterMessage(
            header = parseObj(headerBytes),
            parentHeader = parseObj(parentBytes),
            metadata = parseObj(metadataBytes),
            content = parseObj(contentBytes),
            buffers = buffers.toList()
        )
    }

    private fun parseObj(bytes: ByteArray): JsonObject {
        val s = String(bytes, Charsets.UTF_8)
        // Invalid JSON or a non-object frame throws IllegalArgumentException.
        return Json.parseToJsonElement(s).jsonObject
    }

    /**
     * Thrown when HMAC signature on a received message does not match
     * the local key.
     */
    class HmacMismatchException(message: String) : RuntimeException(message)
}
