package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.Source

/**
 * Pure helpers that turn the stream of kernel IOPub messages into notebook outputs.
 *
 * `update_display_data` updates the prior `display_data` with the matching
 * `transient.display_id` in place (or appends when there is none); on finalize, consecutive
 * `stream` outputs with the same stream name are coalesced into one output.
 */
object OutputAccumulator {
    fun add(outputs: MutableList<Output>, output: Output) {
        if (output is Output.UpdateDisplayData) {
            val id = displayId(output.transient)
            val idx = if (id != null) {
                // If several display_data share the id, only the last is updated. No id means
                // append.
                outputs.indexOfLast { it is Output.DisplayData && displayId(it.transient) == id }
            } else -1
            if (idx >= 0) {
                val prev = outputs[idx] as Output.DisplayData
                // Keeps the previous transient, so later updates still find this output by its id.
                outputs[idx] = prev.copy(data = output.data, metadata = output.metadata)
            } else {
                // With no target, the update is stored as a display_data a later update can match.
                outputs.add(Output.DisplayData(output.data, output.metadata, output.transient))
            }
        } else {
            outputs.add(output)
        }
    }

    /**
     * Flatten runs of consecutive `stream`s into one output per maximal run (grouped by name).
     * Non-stream outputs break the run and pass through untouched.
     * `stderr,stdout,stderr` → three top-level streams; `stdout,stdout,stderr` → two.
     */
    fun finalizeStreams(outputs: List<Output>): List<Output> {
        // No streams: returns an unchanged copy.
        if (outputs.none { it is Output.Stream }) return outputs.toList()
        val out = mutableListOf<Output>()
        var runName: String? = null
        var runBuf: StringBuilder? = null
        fun flushRun() {
            runBuf?.let { out.add(Output.Stream(runName!!, Source.AsString(it.toString()))) }
            runBuf = null; runName = null
        }
        // Texts in a run are joined with no separator. A name change or a non-stream output ends
        // the run.
        for (o in outputs) when (o) {
            is Output.Stream -> if (runBuf != null && runName == o.name) runBuf!!.append(o.text.text) else { flushRun(); runName = o.name; runBuf = StringBuilder(o.text.text) }
            else -> { flushRun(); out.add(o) }
        }
        // Emits the last open run.
        flushRun()
        return out
    }

    fun clear(outputs: MutableList<Output>) = outputs.clear()

    fun displayId(obj: JsonObject?): String? {
        val p = obj?.get("display_id") ?: return null
        // A JSON null gives null; a display_id that is an object or array throws.
        return p.jsonPrimitive.contentOrNull
    }
}
