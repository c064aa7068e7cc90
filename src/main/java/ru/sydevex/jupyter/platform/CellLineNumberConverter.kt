package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LineNumberConverter

/**
 * Presents gutter line numbers as per-cell. Each code cell's lines are numbered from 1 — a
 * TOP marker line of the cell never counts toward it.
 *
 * Markdown cells get no numbers: returning null blanks their gutter label. Consequently
 * [getMaxLineNumber] covers **code cells only**.
 */
internal object CellLineNumberConverter : LineNumberConverter {

    override fun convert(editor: Editor, lineNumber: Int): Int? {
        // The gutter passes a 1-based number; the lookup takes a 0-based line.
        val docLine = displayedDocumentLine(editor, lineNumber - 1)
        val interval = intervalAt(editor, docLine) ?: return null
        // No numbers on markdown cells.
        if (interval.type != CellType.CODE) return null
        val first = firstCodeLine(interval)
        // Example: a TOP-marked cell on lines 10..14 numbers lines 11..14 as 1..4 and leaves line
        // 10 blank.
        return if (docLine >= first) docLine - first + 1 else null
    }

    // Largest per-cell line number over all code cells; null when there is none.
    override fun getMaxLineNumber(editor: Editor): Int? {
        val intervals = intervalsOrNull(editor) ?: return null
        val max = intervals
            .filter { it.type == CellType.CODE }
            .maxOfOrNull { (it.lines.last - firstCodeLine(it) + 1).coerceAtLeast(0) }
            ?: 0
        // No code cells, or none with counted lines, gives null instead of 0.
        return max.takeIf { it > 0 }
    }

    /** First line that counts toward the cell: skip the marker line only for TOP-marked cells. */
    private fun firstCodeLine(interval: NotebookCellLines.Interval): Int =
        if (interval.markers == NotebookCellLines.MarkersAtLines.TOP) interval.lines.first + 1
        else interval.lines.first

    private fun intervalAt(editor: Editor, line: Int): NotebookCellLines.Interval? =
        intervalsOrNull(editor)?.firstOrNull { line in it.lines }

    /** Cell intervals for [editor]'s document; null when none can be resolved. */
    private fun intervalsOrNull(editor: Editor): List<NotebookCellLines.Interval>? =
        NotebookCellInfoResolver.intervalsOrNull(editor.document)
}
