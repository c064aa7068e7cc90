package ru.sydevex.jupyter.remote

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.kernel.ExecuteCollector
import ru.sydevex.jupyter.kernel.StdinMessages
import ru.sydevex.jupyter.settings.RemoteServerConfig
import ru.sydevex.jupyter.wire.JupyterMessage

/** A live WebSocket + REST connection to a remote Jupyter kernel. */
class RemoteKernelConnection(
    private val config: RemoteServerConfig,
    val kernelId: String,
    /** Id of the saved server this connection points at, or null for an adopted, not-saved URL. */
    val serverId: String? = null,
    /** Whether closing this connection deletes the kernel on the server. True for a kernel this plugin
     * created; false for one adopted from an already-running notebook (which must keep running). */
    ownsKernel: Boolean = true,
) : AutoCloseable {

    /** Mutable: a connection's ownership can change after creation. */
    @Volatile
    var ownsKernel: Boolean = ownsKernel

    internal val transport = WsKernelTransport(config, kernelId)
    internal val rest = RemoteJupyterClient(config)

    @Volatile
    internal var closed = false

    /** Fired on a transport drop and whenever [isReconnecting] or [isKernelGone] changes value, letting the
     * owner refresh any UI keyed off them without polling. */
    @Volatile
    var onStateChanged: (() -> Unit)? = null

    /** True while this client is actively trying to restore a dropped connection. */
    @Volatile
    var isReconnecting: Boolean = false
        /**
         * The callback runs on whichever thread assigns the value, which may be the reconnect
         * thread.
         */
        private set(value) {
            field = value
            onStateChanged?.invoke()
        }

    /** True once the server has reported the kernel absent during a reconnect. Nothing can reconnect to a
     * kernel that no longer exists, so callers treat this as a terminal state. */
    @Volatile
    var isKernelGone: Boolean = false
        private set(value) {
            field = value
            onStateChanged?.invoke()
        }

    /** Number of times this connection has successfully re-established its WebSocket. */
    @Volatile
    var reconnectCount: Int = 0
        private set

    /** Guards the single-flight reconnect loop: [transport]'s drop callback must not start a second
     * backoff loop that fights one already running (e.g. the owner calling [reconnect] while it retries). */
    private val reconnectLock = ReentrantLock()

    /** The execution_count last reported by a run through [executeBlocking]; reset to 0 by [restart]. */
    @Volatile
    var executionCount: Int = 0
        private set

    private val executing = AtomicInteger(0)

    init {
        // Fires on every drop, even after close. A reconnect is only started while the connection
        // is open.
        transport.onDrop = {
            onStateChanged?.invoke()
            if (!closed) {
                // A dedicated daemon thread: reconnect() blocks for up to AUTO_RECONNECT_WINDOW_MS.
                thread(name = "remote-kernel-reconnect", isDaemon = true) {
                    // The result is dropped here; the outcome shows through isReconnecting,
                    // isKernelGone and onStateChanged.
                    reconnect(AUTO_RECONNECT_WINDOW_MS)
                }
            }
        }
    }

    /** Live iopub messages; a remote kernel broadcasts to every listener, so callers must filter by parent_header. */
    @Suppress("unused")
    val iopub get() = transport.iopub
    /** Base URL of the server this connection points at. */
    val baseUrl get() = config.baseUrl

    val isOpen: Boolean get() = transport.isOpen

    /**
     * Blocking, single-flight restore of the WebSocket attachment to the kernel. Retries with exponential
     * backoff until the socket opens, [timeoutMs] elapses, or the server reports the kernel absent.
     *
     * Returns [Reconnect.CONNECTED] only once [transport] is open again, [Reconnect.KERNEL_GONE] once the
     * server has reported the kernel id absent, and [Reconnect.UNREACHABLE] otherwise.
     */
    fun reconnect(timeoutMs: Long): Reconnect {
        if (transport.isOpen) return Reconnect.CONNECTED
        if (isKernelGone) return Reconnect.KERNEL_GONE
        // A second caller waits for the running loop instead of starting its own. It gives up
        // after its own timeoutMs.
        if (!reconnectLock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
            // Another reconnect() held the lock for the whole window - report whatever it left behind.
            return when {
                transport.isOpen -> Reconnect.CONNECTED
                isKernelGone -> Reconnect.KERNEL_GONE
                else -> Reconnect.UNREACHABLE
            }
        }
        try {
            // Checked again under the lock, because the previous holder may have just restored the
            // socket or found the kernel gone.
            if (transport.isOpen) return Reconnect.CONNECTED
            if (isKernelGone) return Reconnect.KERNEL_GONE
            isReconnecting = true
            try {
                val deadline = System.currentTimeMillis() + timeoutMs
                var backoffMs = RECONNECT_FIRST_DELAY_MS
                while (!closed) {
                    // Checked on every pass so a kernel removed on the server ends the loop at once;
                    // an unknown answer (null) keeps retrying.
                    if (rest.kernelExists(kernelId) == false) {
                        isKernelGone = true
                        return Reconnect.KERNEL_GONE
                    }
                    // Each attempt gets at most RECONNECT_CONNECT_TIMEOUT_MS and never runs past
                    // the deadline. With 60 s overall, the early attempts get 10 s each; with 3 s
                    // left, the attempt gets 3 s.
                    val attemptTimeout = (deadline - System.currentTimeMillis()).coerceAtMost(RECONNECT_CONNECT_TIMEOUT_MS)
                    if (attemptTimeout <= 0) break
                    if (transport.connect(attemptTimeout)) {
                        // The executeBlocking watcher compares against this count to start idle
                        // tracking after a reconnect.
                        reconnectCount++
                        LOG.info("Remote kernel ${kernelId.take(8)} reconnected (${config.normalizedBase})")
                        return Reconnect.CONNECTED
                    }
                    // Skips a sleep that would end at or after the deadline, since no attempt
                    // could follow it.
                    if (System.currentTimeMillis() + backoffMs >= deadline) break
                    Thread.sleep(backoffMs)
                    // Delays run 500, 1000, 2000, 4000, then 8000 ms for every later pass.
                    backoffMs = (backoffMs * 2).coerceAtMost(RECONNECT_MAX_DELAY_MS)
                }
                return Reconnect.UNREACHABLE
            } finally {
                // Runs on every return path, so the UI flag never stays set after the loop ends.
                isReconnecting = false
            }
        } finally {
            reconnectLock.unlock()
        }
    }

    /** Waits for the WebSocket to be reconnected or gone or for up to [timeoutMs] to elapse; true only if the WebSocket is actually open. */
    fun awaitOpen(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Returns early on close or a gone kernel. In that case the result is false, because the
        // socket is still closed.
        while (!transport.isOpen && !closed && !isKernelGone && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        return transport.isOpen
    }

    /**
     * Opens the WebSocket and then sends a best-effort kernel_info_request round-trip. Returns false only if
     * the WebSocket failed to open.
     */
    fun connect(timeoutMs: Long = CONNECT_READY_TIMEOUT_MS): Boolean {
        if (!transport.connect(timeoutMs)) return false
        // A failed or slow kernel_info does not fail connect; only the socket opening counts.
        runCatching { kernelInfoBlocking(timeoutMs = 10_000) }
        return true
    }

    /**
     * Runs one remote execute_request to completion. Returns the collected outputs, or null if the socket is
     * closed, the request could not be sent, or the run was cancelled or abandoned (the caller leaves whatever
     * it had). [isCanceled] is polled; once it reports true the kernel is interrupted.
     *
     * While the connection is down the run waits up to [EXEC_RECONNECT_GRACE_MS] for it to come back. After a
     * reconnect the kernel's execution state is watched over REST, and a run whose end was lost is given up
     * once the kernel stays idle.
     *
     * [onInputRequest] makes this an *interactive* run: with it, the client advertises `allow_stdin` and
     * answers each `input_request` of this run over the stdin channel so the cell's `input()` unblocks. A
     * callback returning null answers with "". Null callback = non-interactive execute.
     */
    fun executeBlocking(
        code: String,
        timeoutMs: Long? = null,
        onInputRequest: ((prompt: String, password: Boolean) -> String?)? = null,
        isCanceled: () -> Boolean = { false },
    ): List<Output>? {
        // A counter rather than a flag, so overlapping runs each keep isExecuting true until the
        // last one ends.
        executing.incrementAndGet()
        try {
            return executeBlockingInner(code, timeoutMs, onInputRequest, isCanceled)
        } finally {
            executing.decrementAndGet()
        }
    }

    /** True while [executeBlocking] is running a cell on this kernel. */
    val isExecuting: Boolean get() = executing.get() > 0

    private fun executeBlockingInner(
        code: String,
        timeoutMs: Long?,
        onInputRequest: ((prompt: String, password: Boolean) -> String?)?,
        isCanceled: () -> Boolean,
    ): List<Output>? = runBlocking {
        // Without an open socket nothing is sent, and the caller keeps its existing outputs.
        if (!transport.isOpen) return@runBlocking null
        val content = buildJsonObject {
            put("code", code)
            put("silent", false)
            put("store_history", true)
            put("user_expressions", JupyterMessage.EMPTY)
            // Advertise stdin only when this run can answer an input_request.
            put("allow_stdin", onInputRequest != null)
            put("stop_on_error", true)
        }
        val msgId = try {
            transport.send("shell", "execute_request", content)
        } catch (e: Exception) {
            return@runBlocking null
        }

        // Answer the kernel's stdin.input_request for THIS run (parent_header == msgId) so the cell's
        // input() unblocks; the reply is parented on the request's header. The scope is cancelled once
        // the run settles.
        val stdinScope = CoroutineScope(Dispatchers.IO)
        if (onInputRequest != null) {
            stdinScope.launch {
                transport.stdin.collect { sm ->
                    if (sm.msgType == "input_request" && sm.parentMsgId == msgId) {
                        val value = onInputRequest(
                            StdinMessages.prompt(sm.content),
                            StdinMessages.isPassword(sm.content),
                        ) ?: ""
                        // A failed reply send is ignored; the run itself continues.
                        runCatching {
                            transport.send("stdin", "input_reply", StdinMessages.replyContent(value), sm.header)
                        }
                    }
                }
            }
        }

        try {
        // The collector and the watcher share this scope; whichever settles first ends the other.
        val run = coroutineScope {
            val collectorJob = async { ExecuteCollector.collectRun(transport.iopub, msgId, timeoutMs) }
            // Polls concurrently with the collector above for a requested cancel (so a Stop press actually
            // interrupts the remote kernel rather than only abandoning the client-side wait) and for a
            // prolonged transport drop; a silent kernel would otherwise never let either be noticed.
            val watcherJob = launch {
                // reconnectCount at entry: any bump during the run means the socket was re-attached, so
                // from then on the idle tracker below runs even on a connection that was never seen down.
                val reconnectsAtStart = reconnectCount
                var idleSince: Long? = null
                // Starts at 0 so the first state check after a reconnect happens at once.
                var nextStateCheckAt = 0L
                while (isActive && collectorJob.isActive) {
                    if (isCanceled()) {
                        // The REST interrupt runs on a pooled thread so the watcher can cancel the
                        // collector at once without waiting for the server.
                        ApplicationManager.getApplication().executeOnPooledThread {
                            runCatching { interrupt() }
                        }
                        // Cancelling the collector makes await() below throw, which turns the
                        // result into null.
                        collectorJob.cancel()
                        return@launch
                    }
                    if (!transport.isOpen) {
                        // The wait ends early on reconnect, close, kernel gone or a Stop press.
                        // Otherwise it ends after EXEC_RECONNECT_GRACE_MS.
                        val deadline = System.currentTimeMillis() + EXEC_RECONNECT_GRACE_MS
                        while (isActive && !transport.isOpen && !closed && !isKernelGone
                            && !isCanceled() && System.currentTimeMillis() < deadline
                        ) {
                            delay(CANCEL_POLL_MS)
                        }
                        if (!transport.isOpen) {
                            // A Stop press landing in this grace window wins: take the next loop turn so
                            // the isCanceled() check at its top handles it.
                            if (isCanceled()) continue
                            // The socket did not return within the grace window, so the run is
                            // abandoned and null is returned.
                            collectorJob.cancel()
                            return@launch
                        }
                    }
                    // A reconnect can succeed before a drop is ever observed above, and the cell's final
                    // messages may have been lost with the old socket: track the kernel's execution state
                    // over REST and give up on the run once it stays idle.
                    if (reconnectCount != reconnectsAtStart) {
                        val now = System.currentTimeMillis()
                        // State is polled at most once per STATE_CHECK_MS, and only while the
                        // socket is open.
                        if (transport.isOpen && now >= nextStateCheckAt) {
                            nextStateCheckAt = now + STATE_CHECK_MS
                            // The REST call runs on the IO dispatcher instead of the runBlocking
                            // thread.
                            val state = withContext(Dispatchers.IO) { rest.kernelExecutionState(kernelId) }
                            if (state == "idle") {
                                // idleSince is the first idle reading in a row; any non-idle
                                // reading clears it. With checks every 2 s, idle readings at 0, 2
                                // and 4 s give up the run at 4 s.
                                val since = idleSince ?: now.also { idleSince = it }
                                if (now - since >= LOST_TAIL_IDLE_MS) {
                                    LOG.warn("Remote kernel ${kernelId.take(8)} is idle but the cell's end was lost in a reconnect")
                                    collectorJob.cancel()
                                    return@launch
                                }
                            } else {
                                idleSince = null
                            }
                        }
                    }
                    delay(CANCEL_POLL_MS)
                }
            }
            try {
                collectorJob.await()
            } catch (e: CancellationException) {
                // The watcher settled the outcome (interrupt requested, a dead connection given up on, or a
                // lost end after a reconnect) and cancelled the collector.
                null
            } finally {
                // Stops the watcher when the collector finishes by itself.
                watcherJob.cancel()
            }
        }
        // executionCount is only updated when the run reported one; otherwise the previous count
        // stays.
        if (run != null) run.executionCount?.let { executionCount = it }
        run?.outputs
        } finally {
            stdinScope.cancel()
        }
    }

    /** Interrupts the remote kernel over REST; returns the REST client's result. */
    @Suppress("unused")
    fun interrupt(): Boolean = rest.interruptKernel(kernelId)

    /**
     * Restarts the remote kernel, resets our execution_count and then waits (blocking, best effort) until
     * iopub carries a message answering a kernel_info request: the server's output link to the restarted
     * kernel comes back a moment after its shell, and a run before that loses its outputs. Returns false if
     * the restart failed.
     */
    @Suppress("unused")
    fun restart(): Boolean {
        // execution_count is reset only after the server accepted the restart.
        if (!rest.restartKernel(kernelId)) return false
        executionCount = 0
        runCatching {
            runBlocking {
                val sent = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
                withTimeoutOrNull(RESTART_READY_TIMEOUT_MS) {
                    val seen = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { transport.iopub.first { it.parentMsgId in sent } }
                    while (!seen.isCompleted) {
                        sent += transport.send("shell", "kernel_info_request", JupyterMessage.EMPTY)
                        delay(200)
                    }
                }
            }
        }
        return true
    }

    /** Sends an execute_request over the WebSocket; output arrives on [iopub] under the returned msg id. */
    @Suppress("unused")
    fun executeRequest(code: String): String {
        val content = buildJsonObject {
            put("code", code)
            put("silent", false)
            put("store_history", true)
            put("user_expressions", JupyterMessage.EMPTY)
            put("allow_stdin", false)
            put("stop_on_error", true)
        }
        return transport.send("shell", "execute_request", content)
    }

    /** Sends a request on the control channel and awaits the correlated reply (e.g. `debug_request`). Null on timeout. */
    @Suppress("unused")
    fun controlRequest(msgType: String, content: JsonObject, timeoutMs: Int): JupyterMessage? = runBlocking {
        val msgId = try {
            transport.send("control", msgType, content)
        } catch (e: Exception) {
            return@runBlocking null
        }
        withTimeoutOrNull(timeoutMs.toLong()) {
            // The first control message parented on this request is returned, whatever its type.
            transport.control.first { it.parentMsgId == msgId }
        }
    }

    /** Blocking kernel_info_request/reply round-trip; returns the kernel_info_reply content, or null on timeout. */
    fun kernelInfoBlocking(timeoutMs: Long = 5_000): JsonObject? = runBlocking {
        // A send failure throws out of this call; connect and restart wrap it in runCatching.
        val msgId = transport.send("shell", "kernel_info_request", JupyterMessage.EMPTY)
        withTimeoutOrNull(timeoutMs) {
            // Matches both parent and type, so only the kernel_info_reply to this request ends the
            // wait.
            transport.shell.first { it.parentMsgId == msgId && it.msgType == "kernel_info_reply" }
        }?.content
    }

    override fun close() {
        // Set first, so the onDrop fired by closing the socket below spawns no reconnect thread,
        // and any running reconnect loop stops at its next pass.
        closed = true
        // An adopted kernel is shared with the notebook that already owns it -- just drop our WebSocket to
        // it and never delete it.
        if (!ownsKernel) {
            // An adopted kernel only loses our socket. No REST call is made and the kernel stays
            // on the server.
            transport.close()
            return
        }
        // Probe, socket teardown and removal run in one pooled task so this caller is never blocked.
        val client = rest
        val socket = transport
        val id = kernelId
        ApplicationManager.getApplication().executeOnPooledThread {
            val others = client.kernelConnections(id)
            // Our own WebSocket is still open while probing, so the server's count includes it — subtract it
            // before deciding.
            socket.close()
            // others?.minus(1) keeps null as null, so an unknown count still deletes. If the
            // server reports 1 connection (ours), that gives 0 others and the kernel is deleted;
            // if it reports 2, that gives 1 other and the kernel is kept.
            if (shouldDeleteOwnedKernel(others?.minus(1))) runCatching { client.deleteKernel(id) }
        }
    }

    companion object {
        /**
         * Private to this class; output is logged under RemoteKernelConnection's category.
         */
        private val LOG = Logger.getInstance(RemoteKernelConnection::class.java)

        // How long to wait for the remote kernel's kernel_info reply after run_restart.
        const val RESTART_READY_TIMEOUT_MS = 15_000L
        /**
         * Default socket-open timeout for connect.
         */
        const val CONNECT_READY_TIMEOUT_MS = 10_000L
        /** How long the background reconnect-after-drop keeps trying ([reconnect]). */
        const val AUTO_RECONNECT_WINDOW_MS = 60_000L
        /** How long [executeBlocking] keeps an in-flight cell waiting through a dropped connection before
         * giving up on it. */
        const val EXEC_RECONNECT_GRACE_MS = 30_000L
        /**
         * Both the Stop check and the drop wait poll at this interval, so a Stop press is seen
         * within about 100 ms.
         */
        const val CANCEL_POLL_MS = 100L
        /** First backoff delay after a dropped connection. */
        const val RECONNECT_FIRST_DELAY_MS = 500L
        /** Backoff cap (exponential growth is clamped to this so late attempts stay responsive). */
        const val RECONNECT_MAX_DELAY_MS = 8_000L
        /** Upper bound on the timeout of each individual [transport] connect attempt inside [reconnect]. */
        const val RECONNECT_CONNECT_TIMEOUT_MS = 10_000L
        /** How often the exec-reconnect watcher re-checks kernel_status on a reconnected connection. */
        const val STATE_CHECK_MS = 2_000L
        /** How long the reported state must stay "idle" after a reconnect before the run is given up as having
         * lost its end event. */
        const val LOST_TAIL_IDLE_MS = 4_000L

        /**
         * Whether [close] should delete the kernel from the server: true when no *other* connection is
         * attached, and also when the count could not be determined (null).
         */
        fun shouldDeleteOwnedKernel(otherConnections: Int?): Boolean =
            otherConnections == null || otherConnections <= 0
    }

    /** Outcome of [reconnect]. */
    enum class Reconnect {
        CONNECTED,
        /** Kernel id is confirmed absent on the server — not worth retrying at all. */
        KERNEL_GONE,
        /** Still unreachable within the budget given, with no sign the id itself is gone (yet). */
        UNREACHABLE,
    }
}
