package ru.sydevex.jupyter.debug

/**
 * Pure source-mapping model: links a debugger source path to the start line and ordinal of its
 * cell inside the notebook document.
 */
data class CellSourceMapping(
    val sourcePath: String,
    val cellStartLine: Int,
    val cellOrdinal: Int = -1,
)
