package ru.sydevex.jupyter.kernel

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.withoutTransient
import ru.sydevex.jupyter.wire.ConnectionFile
import ru.sydevex.jupyter.wire.JupyterWireClient

/**
 * Where the outputs of an execution belong: [fallbackOrdinal] when there is no [targetCellId] or the cell there
 * still has it, otherwise the first index of the cell with [targetCellId] in [notebook], or -1 when there is none.
 */
fun resolveOutputTargetIndex(notebook: Notebook, targetCellId: String?, fallbackOrdinal: Int): Int {
    if (targetCellId == null) return fallbackOrdinal
    // The fallback wins even when an earlier cell has the same id.
    if (notebook.cells.getOrNull(fallbackOrdinal)?.id == targetCellId) return fallbackOrdinal
    // Gives -1 when no cell has the id.
    return notebook.cells.indexOfFirst { it.id == targetCellId }
}

/**
 * Sets the [newOutputs] (without their transient fields) and the [executionCount] of the code cell at
 * [cellIndex]; returns the notebook unchanged when the index does not point at a code cell.
 */
fun appendOutputsToCell(notebook: Notebook, cellIndex: Int, newOutputs: List<Output>, executionCount: Int?): Notebook {
    // A negative or out-of-range index, or a non-code cell, leaves the notebook unchanged.
    val oldCell = notebook.cells.getOrNull(cellIndex) as? Cell.Code ?: return notebook
    val cell = oldCell.copy(
        executionCount = executionCount,
        outputs = newOutputs.map { it.withoutTransient() },
    )
    val cells = notebook.cells.toMutableList().also { it[cellIndex] = cell }
    return notebook.copy(cells = cells)
}

/**
 * One connected Jupyter kernel backing one open notebook: a spawned
 * kernel process + a [JupyterWireClient] + a coroutine-based [KernelClient].
 *
 * Construction polls `kernel_info_request` until the kernel answers (and keeps its
 * `kernel_info` reply for the debug capability) before the session is returned.
 * [executeBlocking] bridges the async [KernelClient] to a blocking caller via `runBlocking`.
 */
class NotebookKernelSession private constructor(
    val notebookFile: VirtualFile,
    private val connection: ConnectionFile,
    private val connectionFile: File,
    private val kernelProcess: Process,
    val wire: JupyterWireClient,
    private val kernelLogFile: File,
) : Disposable {

    val client: KernelClient
    val commManager: CommManager
    private val scope: CoroutineScope
    @Volatile private var kernelInfoContent: JsonObject? = null
    private val executeMutex = Mutex()
    private val runningCount = AtomicInteger(0)

    /** True while a debug session is attached to this session. */
    @Volatile var debugRunning: Boolean = false

    /** Latest iopub-derived kernel state: STARTING/BUSY/IDLE. */
    @Volatile private var iopubState: KernelState = KernelState.STARTING

    /** Wall-clock ms of the most recent iopub activity. */
    @Volatile var lastActivityMs: Long = System.currentTimeMillis()
        private set

    /** Whether the kernel's `kernel_info_reply` advertises the debugger (DAP capability). */
    val debuggerSupported: Boolean
        get() = KernelCapabilities.supportsDebug(kernelInfoContent)

    /** True while a cell is executing or a debug session is attached. */
    val isBusy: Boolean get() = runningCount.get() > 0 || debugRunning

    /** Derived kernel state — see [KernelStatePolicy]. */
    val state: KernelState
        get() = KernelStatePolicy.derive(isAlive, isBusy, iopubState)

    init {
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        client = KernelClient(wire, scope)
        // Comm manager rides the iopub flow + adds a shell send; started once the kernel answers.
        commManager = CommManager(
            scope = scope,
            iopub = client.iopub,
            sender = { commId, data ->
                val content = buildJsonObject {
                    put("comm_id", commId)
                    put("data", data)
                }
                wire.send(JupyterWireClient.Channel.SHELL, "comm_msg", content)
            },
        )

        try {
            client.start()
            // Track iopub status/activity (for state + idle-timeout policy).
            scope.launch {
                // Only "busy" refreshes lastActivityMs; "idle" and "starting" change the state
                // alone.
                client.iopub.collect { m ->
                    when (val type = m.msgType) {
                        "status" -> when (m.content["execution_state"]?.jsonPrimitive?.content) {
                            "busy" -> { iopubState = KernelState.BUSY; lastActivityMs = System.currentTimeMillis() }
                            "idle" -> iopubState = KernelState.IDLE
                            "starting" -> iopubState = KernelState.STARTING
                        }
                        else -> if (type != null && KernelStatePolicy.isActivity(type)) {
                            lastActivityMs = System.currentTimeMillis()
                        }
                    }
                }
            }

            // A null here covers both timeout and a dead process.
            kernelInfoContent = pollKernelInfo()
                ?: error("Kernel did not answer kernel_info_request within ${KERNEL_INFO_READY_DEADLINE_MS}ms")
            // Started only after the kernel has answered kernel_info.
            commManager.start()
            LOG.info("Kernel session ready for ${notebookFile.path} (kernel_info = $kernelInfoContent)")
        } catch (t: Throwable) {
            // The session is never returned, so dispose() won't run; this stops the iopub
            // collector, and create() releases the process and files.
            scope.cancel()
            throw t
        }
    }

    /**
     * Dispatch [code] and block for its result. Bridges the async [KernelClient] to a
     * blocking caller via `runBlocking`, and serializes concurrent dispatches on one
     * session via a [Mutex]. A cell that doesn't finish within [timeoutMs] triggers an
     * interrupt and an Aborted result. [onInputRequest] answers the kernel's stdin requests.
     */
    fun executeBlocking(
        code: String,
        timeoutMs: Long? = null,
        hidden: Boolean = false,
        onInputRequest: ((prompt: String, password: Boolean) -> String?)? = null,
        isCanceled: () -> Boolean = { false },
    ): CellRun {
        // Counted before the mutex is taken, so isBusy is already true while this call waits
        // behind another cell.
        runningCount.incrementAndGet()
        return try {
            executeBlockingInner(code, timeoutMs, hidden, onInputRequest, isCanceled)
        } finally {
            runningCount.decrementAndGet()
        }
    }

    private fun executeBlockingInner(
        code: String,
        timeoutMs: Long?,
        hidden: Boolean,
        onInputRequest: ((prompt: String, password: Boolean) -> String?)?,
        isCanceled: () -> Boolean,
    ): CellRun = runBlocking {
        // Re-check after acquiring the mutex: a cell queued behind another must not
        // run if it was cancelled while waiting.
        executeMutex.withLock {
            when {
                isCanceled() -> CellRun.Cancelled
                else -> runOne(code, timeoutMs, hidden, onInputRequest, isCanceled)
            }
        }
    }

    private suspend fun runOne(
        code: String,
        timeoutMs: Long?,
        hidden: Boolean,
        onInputRequest: ((prompt: String, password: Boolean) -> String?)?,
        isCanceled: () -> Boolean,
    ): CellRun {
        val execId = client.executeRequest(
            code = code,
            storeHistory = !hidden,
            allowStdin = onInputRequest != null,
        )
        // The stdin listener runs only when allowStdin was sent as true.
        val job = if (onInputRequest != null) {
            scope.launch(Dispatchers.IO) {
                while (isActive) {
                    // receive returns null after STDIN_POLL_MS with nothing waiting, so the loop
                    // re-checks isActive and stops within about one poll once cancelled.
                    val req = wire.receive(JupyterWireClient.Channel.STDIN, timeoutMs = STDIN_POLL_MS) ?: continue
                    if (req.msgType != "input_request") continue
                    // An input_request with no parent id is still answered; only requests tied to
                    // a different execution are skipped.
                    if (req.parentMsgId != null && req.parentMsgId != execId) continue
                    val reply = onInputRequest(StdinMessages.prompt(req.content), StdinMessages.isPassword(req.content))
                        ?: "" // null reply -> empty input
                    wire.send(
                        JupyterWireClient.Channel.STDIN,
                        msgType = "input_reply",
                        content = StdinMessages.replyContent(reply),
                        parentHeader = req.header,
                    )
                }
            }
        } else null
        try {
            val res = coroutineScope {
                val collectJob = async { ExecuteCollector.collectRun(client.iopub, execId, timeoutMs) }
                // Watch for cancellation / kernel death and cancel the collector so a dead or
                // abandoned cell returns promptly instead of blocking until the full timeout.
                val watcher = launch {
                    while (isActive && collectJob.isActive) {
                        if (isCanceled() || !isAlive) { collectJob.cancel(); break }
                        delay(CANCEL_POLL_MS)
                    }
                }
                // The watcher cancels the collector, so await throws CancellationException;
                // mapping it to null sends watcher cancellation down the same interrupt path as a
                // null result.
                val r = try { collectJob.await() } catch (_: CancellationException) { null }
                // Without this, coroutineScope would keep waiting on the watcher's delay loop
                // after the collector finishes.
                watcher.cancel()
                r
            }
            return if (res != null) {
                // Hidden runs report no execution count, matching storeHistory = false in the
                // request.
                CellRun.Done(res.outputs, if (hidden) null else res.executionCount)
            } else {
                // A failing interrupt must not replace the Aborted or Cancelled result chosen
                // below.
                runCatching { interrupt() }
                when {
                    // Cancellation is checked first, so a cell the user cancelled reports
                    // Cancelled even if the kernel has also died.
                    isCanceled() -> CellRun.Cancelled
                    !isAlive -> CellRun.Aborted("The kernel stopped responding before the cell finished.")
                    else -> CellRun.Aborted("The cell did not finish in time.")
                }
            }
        } finally {
            // Stops the stdin listener on every exit, including timeout and exceptions, so it
            // never answers a later cell's prompts.
            job?.cancel()
        }
    }

    fun interrupt(): String = client.interrupt()
    fun shutdown(): String = client.shutdown(restart = false)

    /**
     * Polls `kernel_info` on [client] until the kernel answers or [KERNEL_INFO_READY_DEADLINE_MS]
     * elapses. Returns null on timeout or when the kernel process has died.
     */
    private fun pollKernelInfo(): JsonObject? {
        val deadline = System.currentTimeMillis() + KERNEL_INFO_READY_DEADLINE_MS
        // Each attempt may block up to KERNEL_INFO_ATTEMPT_MS, so the last one can overrun the
        // deadline by up to 2.5 s; 20 s allows about 8 attempts.
        while (System.currentTimeMillis() < deadline) {
            // Throws when the surrounding progress is cancelled; the init catch then cancels the
            // scope.
            ProgressManager.checkCanceled()
            // A dead process will never answer: surface it now instead of polling the
            // full deadline and masking the crash as a generic "did not answer".
            if (!kernelProcess.isAlive) return null
            val reply = client.kernelInfo(KERNEL_INFO_ATTEMPT_MS)
            if (reply != null) return reply
        }
        return null
    }

    /** True while the kernel process is alive and the client has not reported itself dead. */
    val isAlive: Boolean get() = !client.isDead.value && kernelProcess.isAlive

    override fun dispose() {
        // Each step is wrapped so one failure doesn't skip the remaining cleanup; the scope is
        // cancelled last.
        runCatching { client.close() }
        // Polite termination first, with a forced kill if the process outlives DESTROY_TIMEOUT_MS.
        runCatching { kernelProcess.destroy(); if (!kernelProcess.waitFor(DESTROY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) kernelProcess.destroyForcibly() }
        runCatching { connectionFile.delete() }
        runCatching { kernelLogFile.delete() }
        runCatching { commManager.stop() }
        scope.cancel()
        LOG.info("NotebookKernelSession disposed for ${notebookFile.path}")
    }

    companion object {
        private val LOG = Logger.getInstance(NotebookKernelSession::class.java)
        private const val KERNEL_INFO_ATTEMPT_MS = 2500
        private const val KERNEL_INFO_READY_DEADLINE_MS = 20_000L
        private const val STDIN_POLL_MS = 200

        // Poll interval for the cancellation/death watcher in runOne.
        private const val CANCEL_POLL_MS = 100L

        // Grace period after spawn before checking process.isAlive().
        private const val STARTUP_GRACE_MS = 500L

        // Timeout for the forcible-kill fallback after destroy().
        private const val DESTROY_TIMEOUT_MS = 2_000L

        /** Spawns the kernel for [kernelSpec] and builds a coroutine [JupyterWireClient]. Blocking. */
        fun create(
            notebookFile: VirtualFile,
            kernelSpec: KernelSpec,
        ): NotebookKernelSession {
            val connection = ConnectionFile.allocate()
            // Written before the try; the catch below deletes it if any later step fails.
            val connectionFile = connection.writeTempFile()
            var proc: Process? = null
            var wire: JupyterWireClient? = null
            var logFile: File? = null
            try {
                logFile = File.createTempFile("openide-kernel-", ".log")
                // Null when the notebook has no parent or the parent path isn't a local directory.
                val workingDir = notebookFile.parent?.path?.let { File(it) }?.takeIf { it.isDirectory }
                proc = KernelLauncher.launch(kernelSpec, connectionFile, logFile, workingDir = workingDir)

                // A short grace period surfaces kernels that die at startup immediately,
                // instead of only failing on the first kernel_info poll.
                Thread.sleep(STARTUP_GRACE_MS)
                if (!proc.isAlive) {
                    // At most 500 characters of the kernel log; an unreadable log yields an empty
                    // string.
                    val stderr = runCatching { logFile.readText().take(500) }.getOrDefault("")
                    error("Kernel process exited immediately (stderr: $stderr)")
                }

                // The wire client is built only after the process has survived the grace period.
                wire = JupyterWireClient(connection, onHmacDrop = { msg -> LOG.warn(msg) })
                return NotebookKernelSession(notebookFile, connection, connectionFile, proc, wire, logFile)
            } catch (t: Throwable) {
                // Release everything acquired so far if construction throws.
                runCatching { wire?.close() }
                runCatching { proc?.destroy() }
                // Waits only if a process was started, then kills it forcibly if it outlives
                // DESTROY_TIMEOUT_MS.
                runCatching { if (proc != null && !proc.waitFor(DESTROY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) proc.destroyForcibly() }
                runCatching { connectionFile.delete() }
                runCatching { logFile?.delete() }
                throw t
            }
        }
    }
}
