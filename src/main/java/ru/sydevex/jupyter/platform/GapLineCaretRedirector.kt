/*
 * Moves any caret that lands on a line outside every cell interval onto the nearest cell line, in
 * the direction the caret was travelling. `install` listens for caret moves and also corrects
 * every existing caret once. The `redirecting` flag keeps the listener from reacting to the move
 * this class makes itself.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl

class GapLineCaretRedirector(private val editor: EditorImpl) {
    private val document = editor.getDocument()
    private var redirecting = false

    fun install() {
        editor.getCaretModel().addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) {
                if (redirecting) return
                val caret = event.caret ?: return
                redirectIfOnGap(caret, event.oldPosition.line)
            }
        }, editor.disposable)
        // For carets that already exist, the current line stands in for the old one, so they count
        // as moving down.
        for (caret in editor.getCaretModel().getAllCarets()) {
            redirectIfOnGap(caret, caret.logicalPosition.line)
        }
    }

    private fun redirectIfOnGap(caret: Caret, oldLine: Int) {
        val line = caret.logicalPosition.line
        val intervals = intervals() ?: return
        val onCell = intervals.any { line in it.lines }
        if (onCell) return
        // A caret whose line did not change also counts as moving down.
        val goingDown = line >= oldLine
        val target = if (goingDown) {
            intervals.firstOrNull { it.lines.first > line }
                ?: intervals.lastOrNull { it.lines.last < line }
        } else {
            intervals.lastOrNull { it.lines.last < line }
                ?: intervals.firstOrNull { it.lines.first > line }
        } ?: return
        val targetLine = if (goingDown) target.lines.first else target.lines.last
        // Clamps the column to the length of the target line, so the caret never lands past its
        // end.
        val col = caret.logicalPosition.column.coerceAtMost(
            document.getLineEndOffset(targetLine) - document.getLineStartOffset(targetLine)
        )
        redirecting = true
        try {
            caret.moveToLogicalPosition(LogicalPosition(targetLine, col))
        } finally {
            redirecting = false
        }
    }

    private fun intervals(): List<NotebookCellLines.Interval>? {
        return NotebookCellInfoResolver.intervalsOrNull(document)
    }
}
