package ru.sydevex.jupyter.remote

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.CompletionStage

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonObject

import ru.sydevex.jupyter.settings.RemoteServerConfig
import ru.sydevex.jupyter.wire.JupyterMessage

/**
 * Conduit to a remote Jupyter Server kernel over the WebSocket multiplexed channels protocol
 * (`GET /api/kernels/{id}/channels`).
 *
 * Exposes one SharedFlow per channel plus [send]/[connect]/[close]:
 *
 *  * **Explicit reconnect** — [isOpen] reports liveness and [onDrop] fires when the socket dies
 *    from the remote side (or a send failure aborts it); there is no silent keep-alive and no
 *    retry buffer (each send is a fresh attempt against the single current socket).
 *  * **Bounded send** — [send] runs on the caller's thread and waits at most
 *    [SEND_TIMEOUT_MS] for flush; a send failure aborts the socket and nulls it, so later sends
 *    fail fast instead of piling into a dead connection.
 *
 * `session_id` is one UUID per transport instance, so reconnects through the same instance keep
 * the same session.
 */
public class WsKernelTransport(
    private val config: RemoteServerConfig,
    private val kernelId: String,
) : AutoCloseable {

    /**
     * Stable per-transport session id (UUID). Exposed so callers stamp outgoing Jupyter headers
     * with the SAME session the socket uses.
     */
    public val session: String = UUID.randomUUID().toString()

    /**
     * Invoked (from a WebSocket/IO callback thread) when the remote drops the socket or a send
     * fails. NOT invoked for deliberate [close].
     */
    @Volatile
    public var onDrop: (() -> Unit)? = null

    /**
     * Never reset, so once closed this transport can no longer connect: connect() aborts any new
     * socket and returns false.
     */
    @Volatile
    private var closedByUs = false

    private val http: HttpClient by lazy { RemoteHttpClients.newClient(config.useIdeProxy) }

    /**
     * Replay with DROP_OLDEST makes tryEmit always succeed without suspending, so the listener
     * thread never blocks; late subscribers see up to 1024 recent messages, and older ones are
     * silently lost.
     */
    private val _iopub = MutableSharedFlow<JupyterMessage>(
        replay = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val iopub: SharedFlow<JupyterMessage> = _iopub.asSharedFlow()

    private val _shell = MutableSharedFlow<JupyterMessage>(
        replay = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val shell: SharedFlow<JupyterMessage> = _shell.asSharedFlow()

    private val _stdin = MutableSharedFlow<JupyterMessage>(
        replay = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val stdin: SharedFlow<JupyterMessage> = _stdin.asSharedFlow()

    private val _control = MutableSharedFlow<JupyterMessage>(
        replay = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val control: SharedFlow<JupyterMessage> = _control.asSharedFlow()

    @Volatile
    private var ws: WebSocket? = null

    private val sendLock = Any()

    /**
     * Open the channels socket; returns true when handshaken within [timeoutMs]. A failed connect
     * leaves [isOpen] false.
     */
    public fun connect(timeoutMs: Long = 10_000): Boolean {
        val builder = http.newWebSocketBuilder()
        config.authHeader()?.let { builder.header("Authorization", it) }
        val listener = object : WebSocket.Listener {
            // One builder per connect, so partial frames from an earlier socket never mix into
            // this one; a message may arrive split across several onText calls and is parsed only
            // when `last` is true.
            private val sb = StringBuilder()
            override fun onOpen(webSocket: WebSocket) {
                // The JDK WebSocket delivers nothing until messages are requested; asking for one
                // at a time keeps frames processed strictly in order.
                webSocket.request(1)
            }

            override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
                dropped(webSocket)
                return null
            }

            override fun onError(webSocket: WebSocket, error: Throwable) {
                dropped(webSocket)
            }

            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                sb.append(data)
                if (last) {
                    val text = sb.toString()
                    sb.setLength(0)
                    JupyterWsProtocol.parse(text)?.let { (channel, msg) ->
                        when (channel) {
                            "iopub" -> _iopub.tryEmit(msg)
                            "shell" -> _shell.tryEmit(msg)
                            "stdin" -> _stdin.tryEmit(msg)
                            "control" -> _control.tryEmit(msg)
                        }
                    }
                }
                // Request the next frame only after this one is handled, including partial
                // fragments and messages that parse to null or name an unknown channel, which are
                // dropped.
                webSocket.request(1)
                return null
            }
        }
        // The same encoded UUID is sent on every reconnect through this instance.
        val url = config.channelsWsUrl(kernelId) +
            "?session_id=" + URLEncoder.encode(session, StandardCharsets.UTF_8)
        val future = builder.buildAsync(URI.create(url), listener)
        return try {
            val socket = future.get(timeoutMs, TimeUnit.MILLISECONDS)
            // close() already ran while the handshake was pending.
            if (closedByUs) {
                runCatching { socket.abort() }
                return false
            }
            ws = socket
            // close() racing the handshake window between two checks: re-verify and abort the
            // freshly assigned socket so it never outlives the transport.
            if (closedByUs) {
                ws = null
                runCatching { socket.abort() }
                return false
            }
            true
        } catch (e: Exception) {
            // The caller is told "not open"; if the handshake still completes later, abort that
            // socket so it does not leak.
            future.whenComplete { socket, _ -> runCatching { socket?.abort() } }
            false
        }
    }

    /**
     * Send one Jupyter message framed with [channel]. Returns the new message id.
     * Bounded: waits at most [SEND_TIMEOUT_MS]; a failure aborts the socket (fires [onDrop] once).
     * @throws IllegalStateException when the socket is not open (no silent buffering).
     */
    public fun send(
        channel: String,
        msgType: String,
        content: JsonObject,
        parentHeader: JsonObject = JupyterMessage.EMPTY,
    ): String {
        val (msgId, json) = JupyterWsProtocol.buildMessage(
            channel = channel, msgType = msgType, content = content,
            session = session, parentHeader = parentHeader,
        )
        // Snapshot the socket once: a concurrent drop nulls the `ws` field, and re-reading the
        // field mid-block would turn one send into an NPE while a close is in progress.
        val socket = ws ?: throw IllegalStateException("Remote kernel WebSocket is not open")
        // The JDK WebSocket rejects a new sendText while an earlier one is still outstanding, so
        // concurrent callers are serialized here.
        synchronized(sendLock) {
            try {
                // Whole message as a single final frame; the wait is bounded so a stalled peer
                // cannot hang the caller.
                socket.sendText(json, true).get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                // Abort only OUR socket — by the time we get here it may already have been
                // replaced or torn down by a concurrent close(); onDrop fires at most once per
                // drop and is suppressed entirely for deliberate closes.
                runCatching { socket.abort() }
                if (ws === socket) {
                    ws = null
                    if (!closedByUs) onDrop?.invoke()
                }
                throw IllegalStateException("Remote kernel WebSocket send failed", e)
            }
        }
        return msgId
    }

    public val isOpen: Boolean get() {
        val w = ws ?: return false
        // Both directions must still be open; a half-closed socket counts as not open.
        return !w.isOutputClosed && !w.isInputClosed
    }

    private fun dropped(socket: WebSocket) {
        // Stale callback guard: only the socket we currently trust may flip the transport to
        // dropped; events from an already-replaced or closed socket are ignored.
        if (ws !== socket) return
        ws = null
        // Abort right here: onDrop may re-Attach and install a replacement, so relying on a
        // later close() would leak this socket.
        runCatching { socket.abort() }
        if (!closedByUs) onDrop?.invoke()
    }

    override fun close() {
        // Set before clearing `ws` so a concurrent connect or send sees the close and does not
        // fire onDrop.
        closedByUs = true
        runCatching { ws?.sendClose(WebSocket.NORMAL_CLOSURE, "close") }
        // Cleared so later sends fail fast and the onClose from this socket hits the stale guard
        // in dropped().
        ws = null
    }

    private companion object {
        const val SEND_TIMEOUT_MS: Long = 10_000
    }
}
