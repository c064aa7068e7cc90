/*
 * Connects to a kernel described by a connection file, using three DEALER sockets with one shared
 * identity, a subscribe-all SUB socket and a replaceable REQ heartbeat socket. send stamps each
 * message with this client's session and a message id, then signs and frames it through WireFramer
 * under a per-channel lock. receive takes the same lock, so a socket is never used by two threads
 * at once, and it turns HMAC failures into a callback plus null. Once close sets closing, socket
 * errors from calls still in flight are swallowed instead of rethrown.
 */
package ru.sydevex.jupyter.wire

import java.util.Arrays
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import org.zeromq.SocketType
import org.zeromq.ZContext
import org.zeromq.ZMQ

/**
 * Multiplexed JeroMQ client for the five Jupyter channels.
 *
 * - shell / control / stdin: DEALER sockets sharing one identity.
 * - iopub: SUB socket, subscribed to all topics.
 * - heartbeat: REQ socket on the hb channel.
 */
class JupyterWireClient(
    val connection: ConnectionFile,
    private val ctx: ZContext = ZContext(),
    private val ownsContext: Boolean = true,
    private val onHmacDrop: (String) -> Unit = { System.err.println(it) },
) : AutoCloseable {

    val session: String = UUID.randomUUID().toString()
    // The same routing identity is set on all three DEALER sockets below, so they present one peer
    // identity.
    private val identity: ByteArray = UUID.randomUUID().toString().toByteArray(Charsets.UTF_8)
    val signer: HmacSigner = HmacSigner(connection.key)
    // Volatile so threads blocked in send, receive or pingHeartbeat see the shutdown flag that
    // close sets.
    @Volatile private var closing: Boolean = false

    enum class Channel { SHELL, CONTROL, STDIN, IOPUB, HEARTBEAT }

    val shell: ZMQ.Socket = ctx.createSocket(SocketType.DEALER).apply {
        setIdentity(this@JupyterWireClient.identity)
        connect(connection.shellAddress())
    }
    val control: ZMQ.Socket = ctx.createSocket(SocketType.DEALER).apply {
        setIdentity(this@JupyterWireClient.identity)
        connect(connection.controlAddress())
    }
    val stdin: ZMQ.Socket = ctx.createSocket(SocketType.DEALER).apply {
        setIdentity(this@JupyterWireClient.identity)
        connect(connection.stdinAddress())
    }
    val iopub: ZMQ.Socket = ctx.createSocket(SocketType.SUB).apply {
        // An empty prefix matches every topic, so every published message is delivered.
        subscribe(ByteArray(0))
        connect(connection.iopubAddress())
    }
    // Volatile because resetHeartbeat swaps in a fresh socket. A REQ socket that misses its reply
    // cannot send again.
    @Volatile private var heartbeat: ZMQ.Socket = createHeartbeatSocket()

    // Filled lazily. getOrPut on a ConcurrentMap hands every caller the same lock object per
    // channel.
    private val channelLocks = ConcurrentHashMap<Channel, Any>()
    // Read and changed only under the heartbeat lock.
    private var heartbeatNonce: Long = 0L

    private fun createHeartbeatSocket(): ZMQ.Socket = ctx.createSocket(SocketType.REQ).apply {
        connect(connection.hbAddress())
    }

    private fun lockFor(channel: Channel): Any = channelLocks.getOrPut(channel) { Any() }

    fun send(
        channel: Channel,
        msgType: String,
        content: JsonObject,
        parentHeader: JsonObject = JupyterMessage.EMPTY,
        metadata: JsonObject = JupyterMessage.EMPTY,
        msgId: String = UUID.randomUUID().toString(),
    ): String {
        require(channel != Channel.IOPUB) { "iopub is subscribe-only — use receive()" }
        require(channel != Channel.HEARTBEAT) { "heartbeat uses pingHeartbeat()" }
        val header = JupyterMessage.newHeader(msgType, session, msgId)
        val message = JupyterMessage(header, parentHeader, metadata, content)
        val socket = socketFor(channel)
        try {
            synchronized(lockFor(channel)) {
                WireFramer.send(socket, signer, message)
            }
        } catch (e: Exception) {
            if (!closing) {
                throw e
            }
        }
        return msgId
    }

    fun receive(channel: Channel, timeoutMs: Int = 5_000): JupyterMessage? {
        require(channel != Channel.HEARTBEAT) { "heartbeat uses pingHeartbeat()" }
        val socket = socketFor(channel)
        return try {
            synchronized(lockFor(channel)) {
                WireFramer.receive(socket, signer, timeoutMs)
            }
        } catch (e: WireFramer.HmacMismatchException) {
            onHmacDrop("[wire] HMAC drop on $channel: ${e.message}")
            null
        } catch (e: org.zeromq.ZMQException) {
            if (!closing) {
                throw e
            }
            null
        }
    }

    fun receiveUntil(
        channel: Channel,
        totalTimeoutMs: Int,
        predicate: (JupyterMessage) -> Boolean,
    ): JupyterMessage? {
        val deadline = System.currentTimeMillis() + totalTimeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Caps each wait so the deadline is rechecked. With 250 ms left the wait is 100 ms,
            // and with 40 ms left it is 40 ms. The floor of 1 keeps a nearly expired deadline from
            // giving a zero or negative timeout.
            val remaining = (deadline - System.currentTimeMillis()).toInt().coerceIn(1, RECEIVE_POLL_MS)
            // A null result (timeout, HMAC drop or shutdown) just loops again until the deadline
            // passes.
            val msg = receive(channel, remaining) ?: continue
            if (predicate(msg)) {
                return msg
            }
        }
        return null
    }

    fun pingHeartbeat(timeoutMs: Int = 1_000): Boolean = synchronized(lockFor(Channel.HEARTBEAT)) {
        try {
            val hb = heartbeat
            hb.setReceiveTimeOut(timeoutMs)
            hb.setSendTimeOut(timeoutMs)
            val payload = nextHeartbeatNonce()
            // A failed send or a missing reply leaves the REQ socket stuck mid-exchange, so it is
            // rebuilt.
            if (!hb.send(payload, 0)) {
                resetHeartbeat()
                return@synchronized false
            }
            val reply = hb.recv()
                ?: run {
                    resetHeartbeat()
                    return@synchronized false
                }
            // The echo must match byte for byte. A wrong reply returns false but keeps the socket,
            // since the exchange did complete.
            Arrays.equals(reply, payload)
        } catch (expected: org.zeromq.ZMQException) {
            if (closing) {
                false
            } else {
                resetHeartbeat()
                false
            }
        }
    }

    private fun resetHeartbeat() {
        // No-op during shutdown: the sockets are being closed.
        if (closing) return
        runCatching { heartbeat.close() }
        heartbeat = createHeartbeatSocket()
    }

    private fun nextHeartbeatNonce(): ByteArray {
        heartbeatNonce += 1
        // The counter makes each payload unique: the third ping sends "ping-3", so an echo of an
        // older ping will not match.
        return ("ping-$heartbeatNonce").toByteArray(Charsets.UTF_8)
    }

    private fun socketFor(channel: Channel): ZMQ.Socket = when (channel) {
        Channel.SHELL -> shell
        Channel.CONTROL -> control
        Channel.STDIN -> stdin
        Channel.IOPUB -> iopub
        Channel.HEARTBEAT -> heartbeat
    }

    override fun close() {
        // Set before any socket closes, so errors raised in other threads are swallowed rather
        // than thrown.
        closing = true
        // Taking each channel's lock waits for any send or receive in progress on that socket to
        // finish before it is closed.
        synchronized(lockFor(Channel.SHELL)) { runCatching { shell.close() } }
        synchronized(lockFor(Channel.CONTROL)) { runCatching { control.close() } }
        synchronized(lockFor(Channel.STDIN)) { runCatching { stdin.close() } }
        synchronized(lockFor(Channel.IOPUB)) { runCatching { iopub.close() } }
        synchronized(lockFor(Channel.HEARTBEAT)) { runCatching { heartbeat.close() } }
        // A context passed in by the caller is left open for the caller to close.
        if (ownsContext) {
            runCatching { ctx.close() }
        }
    }

    private companion object {
        const val RECEIVE_POLL_MS: Int = 100
    }
}
