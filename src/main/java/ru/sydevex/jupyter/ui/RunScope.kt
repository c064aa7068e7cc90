package ru.sydevex.jupyter.ui

import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellKind

/**
 * The code cells a run-scope action hands to [NotebookRun], in document order. Bounds are cell
 * ordinals and inclusive; markdown and raw cells are never run.
 */
internal object RunScope {
    /** The code cells before [ordinal]. */
    fun above(cells: List<NotebookCellInfo>, ordinal: Int): List<NotebookCellInfo> =
        inRange(cells, Int.MIN_VALUE, ordinal - 1)

    /** The code cells from [ordinal] to the end. */
    fun belowInclusive(cells: List<NotebookCellInfo>, ordinal: Int): List<NotebookCellInfo> =
        inRange(cells, ordinal, Int.MAX_VALUE)

    /** The code cells whose ordinal lies in [min]..[max]. */
    fun inRange(cells: List<NotebookCellInfo>, min: Int, max: Int): List<NotebookCellInfo> =
        cells.filter { it.kind == NotebookCellKind.CODE && it.ordinal in min..max }.sortedBy { it.ordinal }
}
