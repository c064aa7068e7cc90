package ru.sydevex.jupyter.kernel

import com.intellij.openapi.diagnostic.Logger
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.sydevex.jupyter.wire.JupyterMessage
import ru.sydevex.jupyter.wire.JupyterWireClient

/**
 * High-level Jupyter client over the kernel protocol.
 *
 * Owns one background consumer coroutine per channel so a request thread never has to
 * multiplex sockets itself:
 *  - iopub consumer broadcasts every message onto [iopub].
 *  - shell/control consumers match replies to outstanding requests by `parent_header.msg_id`
 *    and complete the matching future.
 *  - A heartbeat coroutine pings the hb channel and flips [isDead] after `maxMisses`
 *    consecutive failed pings.
 *
 * Every consumer logs its first few consecutive exceptions so a collapsing reply loop is
 * diagnosable, and a failed heartbeat ping is counted as a miss instead of ending the
 * liveness loop.
 */
class KernelClient(val wire: JupyterWireClient, parentScope: CoroutineScope? = null) : AutoCloseable {

    /**
     * A SupervisorJob keeps one failed consumer from cancelling the others in an owned scope.
     */
    private val scope: CoroutineScope = parentScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ownsScope = parentScope == null

    /**
     * With DROP_OLDEST, tryEmit never fails or suspends, so the pump is never held up by slow
     * collectors. New subscribers replay the last 1024 messages, and older ones are lost.
     */
    private val _iopub = MutableSharedFlow<JupyterMessage>(replay = IOPUB_REPLAY_CAPACITY, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val iopub: SharedFlow<JupyterMessage> = _iopub.asSharedFlow()

    private val _dead = MutableStateFlow(false)
    val isDead: StateFlow<Boolean> = _dead.asStateFlow()

    private var iopubJob: Job? = null
    private var heartbeatJob: Job? = null
    private var shellJob: Job? = null
    private var controlJob: Job? = null

    // Outstanding request futures keyed by request msg_id. The reply's parent_header.msg_id
    // routes it back to the waiting request, so a shell reply can only ever complete a shell
    // future and a control reply only a control future.
    private val shellWaiters = ConcurrentHashMap<String, CompletableFuture<JupyterMessage>>()
    private val controlWaiters = ConcurrentHashMap<String, CompletableFuture<JupyterMessage>>()

    fun start(heartbeatIntervalMs: Long = HEARTBEAT_INTERVAL_MS, heartbeatTimeoutMs: Int = HEARTBEAT_TIMEOUT_MS, maxMisses: Int = HEARTBEAT_MAX_MISSES) {
        iopubJob = scope.launch(Dispatchers.IO) {
            // Count consecutive failures and warn on the first few; a single failed receive
            // must not stop the pump — catch Throwable, log with a bounded burst, delay
            // the poll interval, and keep going. CancellationException propagates.
            var consecutiveFailures = 0
            // Once the heartbeat declares the kernel dead, this pump stops and iopub receives
            // nothing more.
            while (isActive && !_dead.value) {
                try {
                    val msg = wire.receive(JupyterWireClient.Channel.IOPUB, IOPUB_POLL_MS)
                    consecutiveFailures = 0
                    if (msg != null) {
                        _iopub.tryEmit(msg)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    consecutiveFailures += 1
                    // The first five consecutive failures are logged, followed by one suppression
                    // notice. The counter resets after any successful receive.
                    if (consecutiveFailures <= IOPUB_MAX_LOGGED_FAILURES) {
                        LOG.warn("iopub pump: dropped a message and continued (#$consecutiveFailures)", e)
                        if (consecutiveFailures == IOPUB_MAX_LOGGED_FAILURES) {
                            LOG.warn("iopub pump: suppressing further identical warnings for this session")
                        }
                    }
                    // Brief backoff so a wedge producing exceptions continuously doesn't
                    // spin a CPU core.
                    delay(IOPUB_POLL_MS.toLong())
                }
            }
        }
        shellJob = launchChannelReader("shell", JupyterWireClient.Channel.SHELL, shellWaiters, SHELL_POLL_MS)
        controlJob = launchChannelReader("control", JupyterWireClient.Channel.CONTROL, controlWaiters, CONTROL_POLL_MS)
        heartbeatJob = scope.launch(Dispatchers.IO) {
            var misses = 0
            while (isActive && !_dead.value) {
                delay(heartbeatIntervalMs)
                // Isolation barrier: a failure in pingHeartbeat must not be able to end
                // this loop — treat it as a miss instead.
                val result = runCatching { wire.pingHeartbeat(heartbeatTimeoutMs) }
                result.exceptionOrNull()?.let { LOG.warn("Heartbeat ping failed", it) }
                // A thrown ping yields false here and counts as a miss, just like a ping that got
                // no reply.
                if (result.getOrDefault(false)) {
                    misses = 0
                } else {
                    misses += 1
                    // With the defaults, three consecutive misses are needed. Each miss costs a
                    // 5000 ms delay plus up to 3000 ms of ping wait, so death is declared after
                    // roughly 15–24 s. Nothing here resets _dead, so every loop stops for good.
                    if (misses >= maxMisses) _dead.value = true
                }
            }
        }
    }

    private fun launchChannelReader(
        name: String,
        channel: JupyterWireClient.Channel,
        waiters: ConcurrentHashMap<String, CompletableFuture<JupyterMessage>>,
        pollMs: Int,
    ): Job = scope.launch(Dispatchers.IO) {
        var consecutiveFailures = 0
        while (isActive && !_dead.value) {
            try {
                val msg = wire.receive(channel, pollMs)
                consecutiveFailures = 0
                if (msg != null) {
                    // Replies without a parent msg_id cannot be routed, so they are skipped
                    // without ending the loop.
                    val pid = msg.parentMsgId ?: continue
                    // Removing before completing means a reply completes its future at most once.
                    // A reply whose waiter already timed out finds no entry and is dropped.
                    waiters.remove(pid)?.complete(msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                consecutiveFailures += 1
                // Warnings are capped at the same limit as the iopub pump, but no suppression
                // notice is logged here.
                if (consecutiveFailures <= IOPUB_MAX_LOGGED_FAILURES) {
                    LOG.warn("$name reader: dropped a message and continued (#$consecutiveFailures)", e)
                }
                delay(pollMs.toLong())
            }
        }
    }

    fun executeRequest(code: String, silent: Boolean = false, storeHistory: Boolean = true, allowStdin: Boolean = false, stopOnError: Boolean = true): String {
        val content = buildJsonObject {
            put("code", code)
            put("silent", silent)
            put("store_history", storeHistory)
            put("user_expressions", JupyterMessage.EMPTY)
            put("allow_stdin", allowStdin)
            put("stop_on_error", stopOnError)
        }
        // This is fire-and-forget: no waiter is registered, so the shell reader drops the matching
        // reply. Results must be read from iopub.
        return wire.send(JupyterWireClient.Channel.SHELL, "execute_request", content)
    }

    fun kernelInfo(timeoutMs: Int = 5000): JsonObject? =
        shellRequest("kernel_info_request", JupyterMessage.EMPTY, timeoutMs)?.content

    fun complete(code: String, cursorPos: Int, timeoutMs: Int = 5000, onWait: () -> Unit = {}): JsonObject? {
        val content = buildJsonObject {
            put("code", code)
            put("cursor_pos", cursorPos)
        }
        return shellRequest("complete_request", content, timeoutMs, onWait)?.content
    }

    private fun shellRequest(msgType: String, content: JsonObject, timeoutMs: Int, onWait: () -> Unit = {}): JupyterMessage? =
        channelRequest(JupyterWireClient.Channel.SHELL, shellWaiters, msgType, content, timeoutMs, onWait)

    fun controlRequest(msgType: String, content: JsonObject, timeoutMs: Int): JupyterMessage? =
        channelRequest(JupyterWireClient.Channel.CONTROL, controlWaiters, msgType, content, timeoutMs)

    /**
     * Send one request on [channel] and wait for the reply routed back by msg_id by that
     * channel's consumer. Shell and control each run their own consumer, so a control reply
     * can never be delivered here for a shell request and vice versa.
     */
    private fun channelRequest(
        channel: JupyterWireClient.Channel,
        waiters: ConcurrentHashMap<String, CompletableFuture<JupyterMessage>>,
        msgType: String,
        content: JsonObject,
        timeoutMs: Int,
        onWait: () -> Unit = {},
    ): JupyterMessage? {
        // A dead kernel fails fast without sending anything or registering a waiter.
        if (_dead.value) return null
        val msgId = UUID.randomUUID().toString()
        val fut = CompletableFuture<JupyterMessage>()
        // The waiter is registered before sending so that a reply arriving before the wait loop
        // starts still finds its future.
        waiters[msgId] = fut
        try {
            wire.send(channel, msgType, content, msgId = msgId)
            // Bounded polling, not a single long get(): re-check liveness and call back
            // between slices so the caller never blocks on a dead kernel. Returns the reply,
            // or null on timeout.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                onWait()
                if (_dead.value) {
                    return null
                }
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) {
                    return null
                }
                try {
                    // Each wait lasts at most one slice. With timeoutMs = 5000 and WAIT_SLICE_MS =
                    // 50, onWait and the liveness check run about 100 times.
                    return fut.get(minOf(remaining, WAIT_SLICE_MS), TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                    // slice elapsed without a reply; loop re-checks deadline/kill and waits again
                } catch (e: Exception) {
                    // This also catches the CancellationException thrown when close() cancels this
                    // future, so a closed client returns null. Restoring the interrupt flag keeps
                    // the caller's interruption visible.
                    if (e is InterruptedException) Thread.currentThread().interrupt()
                    return null
                }
            }
        } finally {
            // This runs on reply, timeout, death and error alike, so the map never keeps entries
            // for abandoned requests.
            waiters.remove(msgId)
        }
    }

    /**
     * No waiter is registered here either, so the control reader drops the interrupt reply.
     */
    fun interrupt(): String = wire.send(JupyterWireClient.Channel.CONTROL, "interrupt_request", JupyterMessage.EMPTY)

    fun shutdown(restart: Boolean = false): String {
        val content = buildJsonObject { put("restart", restart) }
        return wire.send(JupyterWireClient.Channel.CONTROL, "shutdown_request", content)
    }

    override fun close() {
        iopubJob?.cancel()
        heartbeatJob?.cancel()
        shellJob?.cancel()
        controlJob?.cancel()
        // Cancelling these futures wakes any thread blocked in channelRequest, which then returns
        // null.
        for (fut in shellWaiters.values + controlWaiters.values) fut.cancel(false)
        shellWaiters.clear()
        controlWaiters.clear()
        runCatching { wire.close() }
        // An internally-owned scope must be cancelled too, or its launched coroutines
        // outlive the kernel wire. A scope passed in by the caller is left to its owner.
        if (ownsScope) runCatching { scope.coroutineContext[Job]?.cancel() }
    }

    companion object {
        private val LOG = Logger.getInstance(KernelClient::class.java)

        // Liveness & polling tuning.
        const val HEARTBEAT_INTERVAL_MS = 5000L   // ping cadence
        const val HEARTBEAT_TIMEOUT_MS = 3000  // per-ping reply wait
        const val HEARTBEAT_MAX_MISSES = 3  // consecutive misses before declaring dead
        const val IOPUB_POLL_MS = 200 // iopub pump receive poll slice
        const val SHELL_POLL_MS = 100 // shell reader receive poll slice
        const val CONTROL_POLL_MS = 100 // control reader receive poll slice
        const val IOPUB_REPLAY_CAPACITY = 1024 // flow replay window
        const val IOPUB_MAX_LOGGED_FAILURES = 5  // bounded warn burst in the iopub pump
        const val WAIT_SLICE_MS = 50L          // re-check cadence inside channelRequest
    }
}
