/*
 * Carries debugpy's Debug Adapter Protocol over Jupyter control-channel "debug_request" messages
 * and turns iopub "debug_event" messages into a parsed event stream. Each command method builds
 * its DAP arguments as JSON and goes through sendRequest. sendRequest stamps a sequence number
 * under a lock, calls the injected controlRequest function and parses the reply with DapProtocol.
 * Replies come back directly from controlRequest, while events arrive separately on the shared
 * iopub flow that openSession filters. A null result means controlRequest returned no message.
 */
package ru.sydevex.jupyter.debug

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import ru.sydevex.jupyter.wire.JupyterMessage

/**
 * Высокоуровневый клиент DAP debugpy поверх `debug_request` Control channel.
 */
class KernelDebugClient(
    private val controlRequest: (type: String, content: JsonObject, timeoutMs: Int) -> JupyterMessage?,
    private val iopub: SharedFlow<JupyterMessage>,
) {
    /**
     * Starts at 1, and getAndIncrement gives every request a distinct increasing seq: the first
     * request gets 1 and the second gets 2.
     */
    private val seq = AtomicInteger(1)
    /**
     * Guards the whole sendRequest round trip, so calls from different threads run one at a time
     * and never interleave on the control channel.
     */
    private val requestLock = Any()

    fun openSession(): DebugEventStream {
        // Events already sitting in the replay cache belong to earlier sessions and are skipped by identity.
        val stale: MutableSet<JupyterMessage> = Collections.newSetFromMap(IdentityHashMap())
        // The snapshot is taken once, when the session opens. The set compares by reference, so a
        // later event whose content equals an old one still gets through.
        stale += iopub.replayCache.filter { it.msgType == "debug_event" }
        return DebugEventStream(
            iopub
                .filter { it.msgType == "debug_event" }
                .filterNot { it in stale }
                .map { DapProtocol.parseEvent(it.content) },
        )
    }

    fun sendRequest(
        command: String,
        arguments: JsonObject = DapProtocol.EMPTY,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): DapResponse? = synchronized(requestLock) {
        // Because the seq is drawn inside the lock, requests reach controlRequest in increasing
        // seq order.
        val content = DapProtocol.buildRequest(seq.getAndIncrement(), command, arguments)
        // When controlRequest returns null, the result is null and nothing is parsed.
        controlRequest("debug_request", content, timeoutMs)?.let { DapProtocol.parseResponse(it.content) }
    }

    fun initialize(): DapResponse? =
        sendRequest("initialize", buildJsonObject {
            put("clientID", "openide-notebook")
            put("clientName", "OpenIDE Notebook")
            put("adapterID", "python")
            put("pathFormat", "path")
            // With these flags, line numbers sent to setBreakpoints and read back from stackTrace
            // count from 1.
            put("linesStartAt1", true)
            put("columnsStartAt1", true)
            put("supportsVariableType", true)
            put("supportsVariablePaging", true)
            put("locale", "en")
        })

    fun attach(justMyCode: Boolean = false): DapResponse? =
        sendRequest("attach", buildJsonObject {
            // False lets stepping and breakpoints stop in library code as well as user code; true makes a step that
            // leaves a top-level statement of the cell go on to its next one.
            put("justMyCode", justMyCode)
        })

    fun debugInfo(): DapResponse? = sendRequest("debugInfo")

    fun dumpCell(code: String): DapResponse? =
        sendRequest("dumpCell", buildJsonObject { put("code", code) })

    fun setBreakpoints(sourcePath: String, lines: List<Int>): DapResponse? =
        sendRequest("setBreakpoints", buildJsonObject {
            putJsonObject("source") { put("path", sourcePath) }
            // Under DAP this list replaces all breakpoints for the source, so an empty list clears
            // every breakpoint in that path.
            putJsonArray("breakpoints") {
                lines.forEach { line ->
                    add(buildJsonObject { put("line", line) })
                }
            }
            put("sourceModified", false)
        })

    fun configurationDone(): DapResponse? = sendRequest("configurationDone")

    fun stackTrace(threadId: Int): DapResponse? =
        sendRequest("stackTrace", buildJsonObject { put("threadId", threadId) })

    fun scopes(frameId: Int): DapResponse? =
        sendRequest("scopes", buildJsonObject { put("frameId", frameId) })

    fun variables(variablesReference: Int): DapResponse? =
        sendRequest("variables", buildJsonObject { put("variablesReference", variablesReference) })

    fun evaluate(expression: String, frameId: Int): DapResponse? =
        sendRequest("evaluate", buildJsonObject {
            put("expression", expression)
            put("frameId", frameId)
            // The "repl" context asks the adapter to evaluate the expression in the scope of the
            // given frame.
            put("context", "repl")
        })

    fun richInspectVariables(variableName: String, frameId: Int): DapResponse? =
        sendRequest("richInspectVariables", buildJsonObject {
            put("variableName", variableName)
            put("frameId", frameId)
            put("context", "repl")
        })

    fun continueAll(threadId: Int): DapResponse? =
        sendRequest("continue", buildJsonObject {
            put("threadId", threadId)
            // False asks debugpy to resume every thread, not only threadId.
            put("singleThread", false)
        })

    fun next(threadId: Int): DapResponse? =
        sendRequest("next", buildJsonObject { put("threadId", threadId) })

    fun stepIn(threadId: Int): DapResponse? =
        sendRequest("stepIn", buildJsonObject { put("threadId", threadId) })

    fun stepOut(threadId: Int): DapResponse? =
        sendRequest("stepOut", buildJsonObject { put("threadId", threadId) })

    fun disconnect(): DapResponse? =
        sendRequest("disconnect", buildJsonObject {
            put("restart", false)
            // Keeps the kernel process running after the debugger detaches.
            put("terminateDebuggee", false)
        })

    companion object {
        // The timeout in milliseconds that sendRequest passes to controlRequest when the caller
        // gives none.
        const val DEFAULT_TIMEOUT_MS: Int = 5_000
        const val DEFAULT_EVENT_TIMEOUT_MS: Long = 10_000L
    }
}
