/*
 * Turns the notebook cell line intervals of a document into NotebookCellInfo values, either the
 * cell holding a given line or every cell in order. The plain variants call NotebookCellLines.get
 * directly, while the OrNull variants first check support and turn any thrown error into null.
 * Each result carries its text as a lambda, so the content is only read when asked for.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

object NotebookCellInfoResolver {

    /**
     * Returns null when no interval's line range contains lineNumber, for example a line past the
     * last cell.
     */
    fun cellAt(document: Document, lineNumber: Int): NotebookCellInfo? {
        val intervals = NotebookCellLines.get(document)
        val interval = intervals.intervals.firstOrNull { lineNumber in it.lines } ?: return null
        return interval.toCellInfo(document)
    }

    fun contextLine(e: AnActionEvent, editor: Editor): Int {
        // Uses the first line of the cell interval from the action's data context, and falls back
        // to the caret's logical line only when that data is absent.
        e.getData(NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL)?.lines?.let { return it.first }
        return editor.caretModel.currentCaret.logicalPosition.line
    }

    fun allCells(document: Document): List<NotebookCellInfo> {
        return NotebookCellLines.get(document).intervals.map { it.toCellInfo(document) }
    }

    fun intervalsOrNull(document: Document): List<NotebookCellLines.Interval>? {
        if (!NotebookCellLines.hasSupport(document)) return null
        // Any Throwable from building the intervals becomes null, so callers handle a failure the
        // same way as an unsupported document.
        return try {
            NotebookCellLines.get(document).intervals
        } catch (e: Throwable) {
            null
        }
    }

    fun cellAtOrNull(document: Document, lineNumber: Int): NotebookCellInfo? {
        val intervals = intervalsOrNull(document) ?: return null
        val interval = intervals.firstOrNull { lineNumber in it.lines } ?: return null
        return interval.toCellInfo(document)
    }

    fun allCellsOrNull(document: Document): List<NotebookCellInfo>? =
        intervalsOrNull(document)?.map { it.toCellInfo(document) }

    private fun NotebookCellLines.Interval.toCellInfo(document: Document): NotebookCellInfo {
        val interval = this
        val kind = when (type) {
            CellType.CODE -> NotebookCellKind.CODE
            CellType.MARKDOWN -> NotebookCellKind.MARKDOWN
            CellType.RAW -> NotebookCellKind.RAW
        }
        return NotebookCellInfo(
            ordinal,
            kind,
            lines.first,
            lines.last,
            {
                // Cell text is read lazily under a read action.
                ReadAction.compute<String, RuntimeException> {
                    interval.getContentText(document).toString()
                }
            },
        )
    }
}
