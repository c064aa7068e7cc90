package ru.sydevex.jupyter.debug

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XSuspendContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.kernel.ExecuteCollector

/**
 * Drives one debug session of a single notebook cell via Jupyter DAP.
 *
 * Stepping (Over/Into/Out/Resume) simply sends the corresponding DAP command; the next
 * `stopped` event reports the new position.
 *
 * Breakpoints are mapped from document lines to kernel lines via [CellSourceMapper] using
 * the cell's start line, then set on the execution `sourcePath` (discovered via `dumpCell`).
 */
internal class NotebookCellDebugProcess(
    session: XDebugSession,
    private val kernel: DebugKernel,
    private val notebookFile: VirtualFile,
    private val cellCode: String,
    private val cellFirstLine: Int,
    private val cellLastLine: Int,
    private val runByLine: Boolean = false,
    private val onLiveOutputs: (List<Output>, Int?) -> Unit = { _, _ -> },
    private val onCellOutputs: (List<Output>, Int?) -> Unit = { _, _ -> },
    private val onRunningChanged: (Boolean) -> Unit = {},
) : XDebugProcess(session) {

    companion object {
        private val LOG = Logger.getInstance(NotebookCellDebugProcess::class.java)
        private const val INITIALIZED_TIMEOUT_MS = 3_000L
        private const val LIVE_RENDER_THROTTLE_MS = 100L
    }

    // Written from the collector's progress callback, which may run on any IO thread.
    @Volatile private var lastLiveRenderMs: Long = 0

    private val dbg = kernel.debugClient
    private val mapper = CellSourceMapper()
    private val editorsProvider = NotebookDebuggerEditorsProvider()
    // SupervisorJob keeps one failing child, such as a step command, from cancelling the event
    // loop or the death watcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 1-based kernel line where the cell starts. */
    private val cellStartLine get() = cellFirstLine + 1

    @Volatile private var sourcePath: String? = null
    // Stays 1 until the first stopped event reports a thread.
    @Volatile private var currentThreadId: Int = 1

    override fun getEditorsProvider(): XDebuggerEditorsProvider = editorsProvider

    // Breakpoints are pushed from runDebugSession, once the kernel sourcePath is known.
    override fun checkCanInitBreakpoints(): Boolean = false

    private val breakpointHandler = object : XBreakpointHandler<XLineBreakpoint<XBreakpointProperties<*>>>(
        NotebookBreakpointType::class.java
    ) {
        override fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
            // Before sourcePath is known this does nothing; runDebugSession pushes the full list
            // once it is. Every change resends the whole list for the source, since DAP
            // setBreakpoints replaces that source's set.
            sourcePath?.let { sp -> scope.launch { pushBreakpoints(sp) } }
        }
        override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>, temporary: Boolean) {
            sourcePath?.let { sp -> scope.launch { pushBreakpoints(sp) } }
        }
    }

    override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = arrayOf(breakpointHandler)

    /** Called by XDebugger once the UI is ready — safe to start talking to the kernel. */
    override fun sessionInitialized() {
        // A failing listener must not keep the session from starting.
        runCatching { onRunningChanged(true) }
        scope.launch { runDebugSession() }
    }

    private suspend fun runDebugSession() {
        // 1. Open the DAP session and its event stream before any DAP traffic.
        val eventStream = dbg.openSession()

        // If the kernel dies mid-session, stop the debugger so the session UI tears down.
        scope.launch {
            kernel.awaitDeath()
            LOG.warn("kernel died during the debug session — stopping the debugger")
            notifyKernelDied()
            stopSession()
        }

        // 2. DAP handshake — `initialized` arrives after `attach`; wait for it only briefly.
        dbg.initialize()
        dbg.attach(justMyCode = runByLine)
        eventStream.awaitEvent("initialized", timeoutMs = INITIALIZED_TIMEOUT_MS)

        // 3. Discover the cell's execution path so breakpoints line up with what we execute.
        val dumped = dbg.dumpCell(cellCode)
        val sp = dumped?.body?.get("sourcePath")?.jsonPrimitive?.contentOrNull
        if (sp != null) {
            sourcePath = sp
            mapper.register(CellSourceMapping(sp, cellStartLine))
            pushBreakpoints(sp)
            // Let the session initialise its breakpoints on the EDT.
            ApplicationManager.getApplication().invokeLater {
                runCatching { session.initBreakpoints() }
            }
        } else {
            LOG.warn("dumpCell returned no sourcePath; breakpoints will not bind")
        }

        dbg.configurationDone()

        // 4. Only now run the cell, so the breakpoints above are armed before the first line executes.
        kernel.setDebugRunning(true)
        val execId = kernel.executeRequest(cellCode)
        // Runs in its own coroutine because the event collection below suspends until the adapter
        // terminates.
        scope.launch { awaitCellFinished(execId) }

        // 5. React to debug events until the adapter/kernel terminates.
        eventStream.events.collect { next ->
            when (next.event) {
                "stopped" -> onStopped(next)
                "terminated", "exited" -> stopSession()
            }
        }
    }

    private fun activeBreakpoints(): List<XLineBreakpoint<XBreakpointProperties<*>>> {
        if (session.areBreakpointsMuted()) return emptyList()
        return XDebuggerManager.getInstance(session.project)
            .breakpointManager
            .getBreakpoints(NotebookBreakpointType::class.java)
            .filter { it.isEnabled && it.fileUrl == notebookFile.url && it.line in cellFirstLine + 1..cellLastLine }
    }

    private fun pushBreakpoints(sp: String) {
        // Reading the breakpoint manager off the EDT needs a read action.
        val active = ReadAction.compute<List<XLineBreakpoint<XBreakpointProperties<*>>>, Throwable> {
            activeBreakpoints()
        }
        val userLines = active.map { CellSourceMapper.kernelLine(cellStartLine, it.line) }
        // Kernel line 1 is added in run-by-line mode so the run stops on the cell's first line;
        // distinct() drops it again if a user breakpoint already maps there.
        val sorted = (if (runByLine) listOf(1) + userLines else userLines).distinct().sorted()
        dbg.setBreakpoints(sp, sorted)
        // Mark each in-cell breakpoint verified (red dot) once the kernel has been told about it.
        ApplicationManager.getApplication().invokeLater {
            ReadAction.run<Throwable> {
                // The list is recomputed on the EDT, so a breakpoint changed since the push is
                // marked by its current state.
                activeBreakpoints().forEach { session.setBreakpointVerified(it) }
            }
        }
    }

    private fun onStopped(event: DapEvent) {
        // A stopped event without a threadId falls back to thread 1, which later steps then
        // target.
        val threadId = event.body?.get("threadId")?.jsonPrimitive?.intOrNull ?: 1
        currentThreadId = threadId
        val trace = dbg.stackTrace(currentThreadId)
        val framesJson = trace?.body?.get("stackFrames")?.jsonArray ?: JsonArray(emptyList())
        if (runByLine) {
            val topPath = framesJson.firstOrNull()?.jsonObject?.get("source")?.jsonObject
                ?.get("path")?.jsonPrimitive?.contentOrNull
            // In run-by-line mode, a stop the controller rejects for the top frame's path is
            // stepped out of and never reported to the UI.
            if (RunByLineController.shouldSuppress(topPath, sourcePath)) {
                scope.launch { dbg.stepOut(currentThreadId) }
                return
            }
        }
        val frames = framesJson.map { e ->
            val o = e.jsonObject
            NotebookStackFrame(
                dbg = dbg,
                frameId = o["id"]?.jsonPrimitive?.intOrNull ?: -1,
                displayName = o["name"]?.jsonPrimitive?.contentOrNull ?: "frame",
                position = sourcePositionFor(
                    path = o["source"]?.jsonObject?.get("path")?.jsonPrimitive?.contentOrNull,
                    kernelLine = o["line"]?.jsonPrimitive?.intOrNull ?: 1,
                ),
            )
        }
        session.positionReached(NotebookSuspendContext(NotebookExecutionStack(frames)))
    }

    /** Execution line of a kernel frame → position inside the notebook cell, else the real file. */
    private fun sourcePositionFor(path: String?, kernelLine: Int): XSourcePosition? {
        // A frame without a source path gets no position.
        if (path == null) return null
        mapper.documentLine(path, kernelLine)?.let { docLine ->
            return NotebookCellSourcePosition(notebookFile, docLine)
        }
        // Frame is in a real file (e.g. inside a library).
        val vf = LocalFileSystem.getInstance().findFileByPath(path) ?: return null
        // DAP lines are 1-based, while XSourcePosition lines are 0-based.
        return XDebuggerUtil.getInstance().createPosition(vf, kernelLine - 1)
    }

    /**
     * Collects the cell run's outputs live (throttled) through [onLiveOutputs] and, once the run
     * has finished, hands them to [onCellOutputs] — then stops the session.
     */
    private suspend fun awaitCellFinished(execId: String) {
        val collected = ExecuteCollector.collectRun(
            kernel.iopub,
            execId,
            timeoutMs = null,
            onSnapshot = { outputs, count ->
                val now = System.currentTimeMillis()
                if (now - lastLiveRenderMs >= LIVE_RENDER_THROTTLE_MS) {
                    lastLiveRenderMs = now
                    runCatching { onLiveOutputs(outputs, count) }.onFailure {
                        LOG.warn("failed to render live debugged cell outputs", it)
                    }
                }
            },
        )
        // With no collected result there is no final render, but the session is still stopped.
        if (collected != null) {
            runCatching { onCellOutputs(collected.outputs, collected.executionCount) }.onFailure {
                LOG.warn("failed to render debugged cell outputs", it)
            }
        }
        stopSession()
    }

    private fun stopSession() {
        kernel.setDebugRunning(false)
        ApplicationManager.getApplication().invokeLater {
            // Failures from session.stop() are ignored.
            runCatching { session.stop() }
        }
    }

    /** Best-effort warning when the kernel stops responding mid-session. */
    private fun notifyKernelDied() {
        NotificationGroupManager.getInstance()
            .getNotificationGroup("OpenIDE Jupyter")
            .createNotification(
                "Debugger stopped",
                "The kernel stopped responding during the debug session.",
                NotificationType.WARNING,
            )
            .notify(session.project)
    }

    override fun startStepOver(context: XSuspendContext?) { scope.launch { dbg.next(currentThreadId) } }
    override fun startStepInto(context: XSuspendContext?) { scope.launch { dbg.stepIn(currentThreadId) } }
    override fun startStepOut(context: XSuspendContext?) { scope.launch { dbg.stepOut(currentThreadId) } }
    override fun resume(context: XSuspendContext?) { scope.launch { dbg.continueAll(currentThreadId) } }

    override fun stop() {
        kernel.setDebugRunning(false)
        runCatching { onRunningChanged(false) }
        // Best-effort DAP disconnect off the EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            runCatching { dbg.disconnect() }
        }
        // Cancels the kernel-death watcher, the event collection, the output collector and any
        // pending step command.
        scope.cancel()
    }

}
