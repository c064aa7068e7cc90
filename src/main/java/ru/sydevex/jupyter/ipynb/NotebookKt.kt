@file:JvmName("NotebookKt")

package ru.sydevex.jupyter.ipynb

import java.util.UUID

import kotlinx.serialization.json.JsonObject

/**
 * Shared empty metadata default; JsonObject is read-only, so one instance serves every notebook
 * and cell.
 */
val EMPTY_JSON_OBJECT: JsonObject = JsonObject(emptyMap())

/** Returns a copy of this output with any transient display metadata dropped. */
fun Output.withoutTransient(): Output = when (this) {
    is Output.DisplayData -> if (transient != null) copy(transient = null) else this
    is Output.UpdateDisplayData -> if (transient != null) copy(transient = null) else this
    else -> this
}

/** Generates a fresh random UUID string. */
fun newCellId(): String = UUID.randomUUID().toString()
