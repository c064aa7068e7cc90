/*
 * Reads nbformat metadata flags that say whether a code cell's output or any cell's source is
 * shown collapsed. A flag counts only when its value parses as boolean true.
 */
package ru.sydevex.jupyter.ipynb

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Свёрнутый вид ячейки по метаданным nbformat.
 *
 * - «свёрнуть код» — `cell.metadata.jupyter.source_hidden`;
 * - «свёрнуть вывод» — `cell.metadata.collapsed` или
 *   `cell.metadata.jupyter.outputs_hidden`.
 */
object CellDisplayMetadata {

    fun outputsHidden(cell: Cell.Code): Boolean =
        topBool(cell.metadata, "collapsed") || jupyterBool(cell.metadata, "outputs_hidden")

    fun sourceHidden(cell: Cell): Boolean = jupyterBool(cell.metadata, "source_hidden")

    private fun topBool(md: JsonObject, key: String): Boolean =
        (md[key] as? JsonPrimitive)?.booleanOrNull == true

    private fun jupyterBool(md: JsonObject, key: String): Boolean {
        // A missing or non-object jupyter entry counts as not hidden.
        val jupyter = md["jupyter"] as? JsonObject ?: return false
        return (jupyter[key] as? JsonPrimitive)?.booleanOrNull == true
    }
}
