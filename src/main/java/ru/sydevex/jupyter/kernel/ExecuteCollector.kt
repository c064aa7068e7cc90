package ru.sydevex.jupyter.kernel

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.wire.JupyterMessage

/**
 * Collects everything the kernel emits for a given `execute_request` until the kernel
 * reports `status: idle` (or the optional [timeoutMs] elapses).
 *
 * The collector subscribes to [iopub], keeps messages whose parent message id
 * equals the request's `msg_id`, and stops once that request's `status: idle` arrives.
 */
object ExecuteCollector {

    /**
     * executionCount stays null until an execute_input with an integer count arrives.
     */
    data class CollectedRun(
        val outputs: List<Output>,
        val executionCount: Int?,
    )

    /**
     * Collects outputs for an `execute_request` identified by [msgId], stopping at the
     * request's `status: idle`. [onSnapshot], if given, is invoked with a finalized copy of
     * the accumulated outputs after every output message and every immediate clear, so
     * callers can surface outputs live.
     */
    suspend fun collectRun(
        iopub: Flow<JupyterMessage>,
        msgId: String,
        timeoutMs: Long? = null,
        onSnapshot: ((outputs: List<Output>, executionCount: Int?) -> Unit)? = null,
    ): CollectedRun? {
        /**
         * With no timeout this waits for idle indefinitely. If iopub completes first, whatever was
         * gathered is returned.
         */
        return if (timeoutMs == null) {
            collectUntilIdle(iopub, msgId, onSnapshot)
        } else {
            // On timeout the partial outputs are discarded and null is returned. Snapshots already
            // delivered to onSnapshot stay delivered.
            withTimeoutOrNull(timeoutMs) { collectUntilIdle(iopub, msgId, onSnapshot) }
        }
    }

    /**
     * Collects the outputs for an `execute_request` identified by [msgId].
     * Returns `null` if [timeoutMs] elapsed before the kernel reported idle.
     */
    suspend fun collectOutputs(
        iopub: Flow<JupyterMessage>,
        msgId: String,
        timeoutMs: Long? = null,
    ): List<Output>? = collectRun(iopub, msgId, timeoutMs)?.outputs

    private suspend fun collectUntilIdle(
        iopub: Flow<JupyterMessage>,
        msgId: String,
        onSnapshot: ((List<Output>, Int?) -> Unit)? = null,
    ): CollectedRun {
        val out = mutableListOf<Output>()
        var pendingClear = false
        var executionCount: Int? = null
        iopub
            .filter { it.parentMsgId == msgId }
            .takeWhile { msg ->
                val mt = msg.msgType ?: return@takeWhile true
                when (mt) {
                    "status" -> {
                        val state = msg.content["execution_state"]?.jsonPrimitive?.content
                        // Only the idle status ends collection. takeWhile drops that message and
                        // stops collecting, while busy or other states continue.
                        return@takeWhile state != "idle"
                    }
                    "clear_output" -> {
                        // A missing or non-boolean wait counts as an immediate clear.
                        val wait = msg.content["wait"]?.jsonPrimitive?.booleanOrNull ?: false
                        if (wait) pendingClear = true else {
                            OutputAccumulator.clear(out)
                            pendingClear = false
                            // Push the empty snapshot straight away so the cell visibly resets.
                            onSnapshot?.invoke(emptyList(), executionCount)
                        }
                        return@takeWhile true
                    }
                    "execute_input" -> {
                        // Kernel has committed to running this code; record the execution_count
                        // so later snapshots carry it.
                        executionCount = msg.content["execution_count"]?.jsonPrimitive?.intOrNull
                            ?: executionCount
                        return@takeWhile true
                    }
                    "stream", "execute_result", "display_data", "update_display_data", "error" -> { /* output handling below */ }
                    else -> return@takeWhile true
                }
                val output = toOutput(msg)
                if (output != null) {
                    // A clear with wait=true is applied only when the next output arrives, so
                    // earlier outputs stay visible until replaced. If idle comes first, the clear
                    // is never applied and those outputs remain in the result.
                    if (pendingClear) {
                        OutputAccumulator.clear(out)
                        pendingClear = false
                    }
                    OutputAccumulator.add(out, output)
                    // A fresh copy goes to finalizeStreams, so whatever it does to its argument
                    // leaves out untouched for the messages still to come.
                    onSnapshot?.invoke(OutputAccumulator.finalizeStreams(out.toMutableList()), executionCount)
                }
                true
            }
            .collect { /* drained by takeWhile above */ }
        return CollectedRun(
            outputs = OutputAccumulator.finalizeStreams(out),
            executionCount = executionCount,
        )
    }

    private fun toOutput(msg: JupyterMessage): Output? {
        val c = msg.content
        return when (msg.msgType) {
            "stream" -> Output.Stream(
                name = c["name"]?.jsonPrimitive?.content ?: "stdout",
                text = toSource(c["text"]),
            )
            "execute_result" -> Output.ExecuteResult(
                data = c["data"]?.jsonObject ?: JupyterMessage.EMPTY,
                metadata = c["metadata"]?.jsonObject ?: JupyterMessage.EMPTY,
                executionCount = c["execution_count"]?.jsonPrimitive?.content?.toIntOrNull(),
            )
            "display_data" -> Output.DisplayData(
                data = c["data"]?.jsonObject ?: JupyterMessage.EMPTY,
                metadata = c["metadata"]?.jsonObject ?: JupyterMessage.EMPTY,
                transient = c["transient"] as? JsonObject,
            )
            "update_display_data" -> Output.UpdateDisplayData(
                data = c["data"]?.jsonObject ?: JupyterMessage.EMPTY,
                metadata = c["metadata"]?.jsonObject ?: JupyterMessage.EMPTY,
                transient = c["transient"] as? JsonObject,
            )
            "error" -> Output.Error(
                ename = c["ename"]?.jsonPrimitive?.content ?: "",
                evalue = c["evalue"]?.jsonPrimitive?.content ?: "",
                traceback = (c["traceback"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList(),
            )
            else -> null
        }
    }

    /**
     * text may be one string or an array of lines. Anything else becomes Source.EMPTY.
     */
    private fun toSource(el: JsonElement?): Source = when (el) {
        is JsonPrimitive -> Source.AsString(el.content)
        is JsonArray -> Source.AsLines(el.map { it.jsonPrimitive.content })
        else -> Source.EMPTY
    }
}
