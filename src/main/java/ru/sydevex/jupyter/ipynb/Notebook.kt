/*
 * Models a parsed notebook as its cells and metadata plus a format version that defaults to 4.5,
 * with empty metadata.
 */
package ru.sydevex.jupyter.ipynb

import kotlinx.serialization.json.JsonObject

data class Notebook(
    val cells: List<Cell>,
    val metadata: JsonObject = EMPTY_JSON_OBJECT,
    val nbformat: Int = 4,
    val nbformatMinor: Int = 5
) {
    companion object {
        /**
         * Starts with a single code cell with a fresh random id and no outputs.
         */
        fun empty(): Notebook = Notebook(
            cells = listOf(Cell.Code(newCellId(), EMPTY_JSON_OBJECT, Source.EMPTY, null, emptyList()))
        )
    }
}
