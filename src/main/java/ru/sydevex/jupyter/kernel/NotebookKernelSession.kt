package ru.sydevex.jupyter.kernel

import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.withoutTransient

/**
 * Where the outputs of an execution belong: [fallbackOrdinal] when there is no [targetCellId] or the cell there
 * still has it, otherwise the first index of the cell with [targetCellId] in [notebook], or -1 when there is none.
 */
fun resolveOutputTargetIndex(notebook: Notebook, targetCellId: String?, fallbackOrdinal: Int): Int {
    if (targetCellId == null) return fallbackOrdinal
    // The fallback wins even when an earlier cell has the same id.
    if (notebook.cells.getOrNull(fallbackOrdinal)?.id == targetCellId) return fallbackOrdinal
    // Gives -1 when no cell has the id.
    return notebook.cells.indexOfFirst { it.id == targetCellId }
}

/**
 * Sets the [newOutputs] (without their transient fields) and the [executionCount] of the code cell at
 * [cellIndex]; returns the notebook unchanged when the index does not point at a code cell.
 */
fun appendOutputsToCell(notebook: Notebook, cellIndex: Int, newOutputs: List<Output>, executionCount: Int?): Notebook {
    // A negative or out-of-range index, or a non-code cell, leaves the notebook unchanged.
    val oldCell = notebook.cells.getOrNull(cellIndex) as? Cell.Code ?: return notebook
    val cell = oldCell.copy(
        executionCount = executionCount,
        outputs = newOutputs.map { it.withoutTransient() },
    )
    val cells = notebook.cells.toMutableList().also { it[cellIndex] = cell }
    return notebook.copy(cells = cells)
}
