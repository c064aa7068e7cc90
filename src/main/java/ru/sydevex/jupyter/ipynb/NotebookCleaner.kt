package ru.sydevex.jupyter.ipynb

/**
 * Utilities for transforming a parsed [Notebook]: clearing outputs and producing diff text.
 */
object NotebookCleaner {
    /**
     * Returns a copy of [notebook] where every code cell has no outputs and a null
     * `executionCount`. Markdown/raw cells are untouched. Used on save (strip-outputs setting).
     */
    fun strip(notebook: Notebook): Notebook {
        val cleaned = notebook.cells.map { cell ->
            when (cell) {
                is Cell.Code -> cell.copy(executionCount = null, outputs = emptyList())
                else -> cell
            }
        }
        // Metadata and nbformat fields carry over unchanged; only cells are replaced.
        return notebook.copy(cells = cleaned)
    }

    /** True if any code cell carries outputs or a non-null execution count. */
    fun hasOutputs(notebook: Notebook): Boolean =
        notebook.cells.any {
            it is Cell.Code && (it.outputs.isNotEmpty() || it.executionCount != null)
        }

    /** The number of code cells that have outputs (or an execution count). */
    fun outputCellCount(notebook: Notebook): Int =
        notebook.cells.count {
            // Same predicate as hasOutputs; a cell with only an execution count still counts.
            it is Cell.Code && (it.outputs.isNotEmpty() || it.executionCount != null)
        }

    /**
     * Returns a copy of [notebook] with the output (and execution count) of the code cell at
     * [cellIndex] cleared. Non-code cells and missing indices are left untouched.
     */
    fun clearCell(notebook: Notebook, cellIndex: Int): Notebook {
        val cell = notebook.cells.getOrNull(cellIndex) as? Cell.Code ?: return notebook
        // Returns the same instance, not a copy, when nothing would change.
        if (cell.outputs.isEmpty() && cell.executionCount == null) return notebook
        val cells = notebook.cells.toMutableList()
        // Work on a copy so the input notebook's cell list stays unmodified.
        cells[cellIndex] = cell.copy(executionCount = null, outputs = emptyList())
        return notebook.copy(cells = cells)
    }

    /**
     * No else branch, so adding a Cell subtype requires a type name here.
     */
    fun typeOf(cell: Cell): String = when (cell) {
        is Cell.Code -> "code"
        is Cell.Markdown -> "markdown"
        is Cell.Raw -> "raw"
    }

    /** One [DiffCell] per cell: id, type and source text. */
    fun diffCells(notebook: Notebook): List<DiffCell> =
        notebook.cells.map { DiffCell(it.id, typeOf(it), it.source.text) }

    /**
     * Diff text: the percent-format of the notebook with outputs and execution counts stripped.
     */
    fun toDiffText(notebook: Notebook): String =
        PercentConverter.toPercent(strip(notebook))

    /**
     * Человекочитаемый текст ячеек в стиле Jupyter: каждая ячейка предваряется своим маркером
     * (`#%%` — код, `#%% md` — markdown, `#%% raw` — raw), выходы удалены, каждая ячейка
     * заканчивается переводом строки.
     */
    fun toReadableDiff(notebook: Notebook): String {
        val stripped = strip(notebook)
        val sb = StringBuilder()
        for (cell in stripped.cells) {
            val marker = when (cell) {
                is Cell.Code -> "#%%"
                is Cell.Markdown -> "#%% md"
                is Cell.Raw -> "#%% raw"
            }
            sb.append(marker).append('\n').append(cell.source.text)
            // Empty source or source without a trailing newline gets one, so the next marker
            // starts its own line: source "x=1" yields "#%%\nx=1\n".
            if (sb.last() != '\n') sb.append('\n')
        }
        return sb.toString()
    }
}
