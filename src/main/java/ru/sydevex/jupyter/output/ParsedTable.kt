package ru.sydevex.jupyter.output

/**
 * Structured form of a parsed text/html `<table>`.
 *
 * @param indexHeaders header labels for the leading index column(s), e.g. `[""]` or
 *   `["0"]`; empty when the table has no index.
 * @param columns the visible non-index column headers, left to right.
 * @param indexValues one list of index labels (parallel to [rows] entries) per body row.
 * @param rows the visible body cells, row-major, parallel to [indexValues].
 * @param truncated true when the source rendered an ellipsis row, i.e. the source has more
 *   rows than were materialized.
 */
data class ParsedTable(
    val indexHeaders: List<String>,
    val columns: List<String>,
    val indexValues: List<List<String>>,
    val rows: List<List<String>>,
    val truncated: Boolean,
) {
    /** Number of *materialized* body rows — which may be fewer than the source's rows
     *  when the HTML was elided ([truncated]). */
    val rowCount: Int get() = rows.size
}
