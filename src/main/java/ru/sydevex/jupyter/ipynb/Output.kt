/*
 * Models a code cell's outputs as a closed set of data classes, each fixing its own outputType
 * string. Three kinds carry a data MIME bundle plus metadata, Stream holds its text as Source, and
 * Error keeps name, value and traceback lines.
 */
package ru.sydevex.jupyter.ipynb

import kotlinx.serialization.json.JsonObject

/**
 * One element of a code cell's outputs, one subclass per output type.
 */
sealed class Output {

    /**
     * Each subclass overrides this with one fixed string, so two outputs of one class always
     * report the same type.
     */
    abstract val outputType: String

    data class Stream(val name: String, val text: Source) : Output() {
        override val outputType = "stream"
    }

    data class DisplayData(
        val data: JsonObject,
        val metadata: JsonObject,
        val transient: JsonObject?,
    ) : Output() {
        override val outputType = "display_data"
    }

    data class UpdateDisplayData(
        val data: JsonObject,
        val metadata: JsonObject,
        val transient: JsonObject?,
    ) : Output() {
        override val outputType = "update_display_data"
    }

    data class ExecuteResult(
        val data: JsonObject,
        val metadata: JsonObject,
        val executionCount: Int?,
    ) : Output() {
        override val outputType = "execute_result"
    }

    data class Error(
        val ename: String,
        val evalue: String,
        val traceback: List<String>,
    ) : Output() {
        override val outputType = "error"
    }
}
