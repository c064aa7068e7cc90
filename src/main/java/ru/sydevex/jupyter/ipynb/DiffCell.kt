/*
 * Holds one cell's id, type and source for diffing.
 */
package ru.sydevex.jupyter.ipynb

data class DiffCell(val id: String?, val type: String, val source: String) {
    /**
     * With a null id, cells of equal type and source get the same key, joined with NUL separators.
     */
    val key: String get() = id ?: ("\u0000$type\u0000$source")
}
