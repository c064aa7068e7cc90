/*
 * Exercises Jupyter wire-protocol framing over ZeroMQ, with a bound ROUTER socket playing the
 * kernel's shell channel. The client sends a signed kernel_info_request; the test reads every
 * frame, decodes them with the connection key and replies twice. The reply signed with the right
 * key is received; the one signed with another key is dropped and reported through onHmacDrop.
 */
package ru.sydevex.jupyter.wire

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zeromq.SocketType
import org.zeromq.ZContext

class WireFramingTest {

    @Test
    fun `a signed message is read back and one with a bad signature is dropped`() {
        // allocate supplies the channel addresses and the signing key used on both sides.
        val connection = ConnectionFile.allocate()
        val drops = mutableListOf<String>()
        ZContext().use { ctx ->
            // The kernel's side of the shell channel.
            val kernel = ctx.createSocket(SocketType.ROUTER).apply { bind(connection.shellAddress()) }
            // With ownsContext false the client leaves the shared context open; ZContext.use
            // closes it after the client.
            JupyterWireClient(connection, ctx, ownsContext = false, onHmacDrop = { drops += it }).use { client ->
                val requestId = client.send(JupyterWireClient.Channel.SHELL, "kernel_info_request", JupyterMessage.EMPTY)
                // Collects frames while more parts follow; on a ROUTER the first frame is the
                // client's identity.
                val frames = generateSequence(kernel.recv(0)) { if (kernel.hasReceiveMore()) kernel.recv(0) else null }.toList()
                val request = WireFramer.decode(frames, HmacSigner(connection.key))
                assertEquals(requestId, request.msgId)

                fun reply(signer: HmacSigner) {
                    // The identity frame goes first so the ROUTER routes the reply back to this
                    // client.
                    kernel.sendMore(frames[0])
                    val header = JupyterMessage.newHeader("kernel_info_reply", client.session)
                    // The request's header becomes the parent header, which is why parentMsgId
                    // equals requestId.
                    WireFramer.send(kernel, signer, JupyterMessage(header, request.header, JupyterMessage.EMPTY, buildJsonObject { put("status", "ok") }))
                }
                reply(HmacSigner(connection.key))
                val answer = client.receive(JupyterWireClient.Channel.SHELL, 5_000)!!
                assertEquals("kernel_info_reply", answer.msgType)
                assertEquals(requestId, answer.parentMsgId)

                reply(HmacSigner("not the key"))
                // A bad signature yields no message: receive returns null after its 5 s timeout.
                assertNull(client.receive(JupyterWireClient.Channel.SHELL, 5_000))
                assertTrue(drops.single().contains("HMAC"))
            }
        }
    }
}
