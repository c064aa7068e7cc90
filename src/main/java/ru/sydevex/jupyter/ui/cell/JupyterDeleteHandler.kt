package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import ru.sydevex.jupyter.platform.CellModeController

/**
 * Delete handler for notebook editors:
 *
 * 1. `Delete` at the end of a cell that sits directly above a marker line must not
 *    drag the marker's metadata into this cell. См. [MarkerGuard].
 * 2. `Delete` in Command Mode is swallowed. Editors without a cell-mode controller
 *    fall through to the original handler.
 */
class JupyterDeleteHandler(private val original: EditorActionHandler) : EditorActionHandler() {
    /**
     * Always enabled, so every Delete reaches doExecute for the mode and marker checks.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        val controller = CellModeController.get(editor)
        if (controller != null) {
            // Command mode: swallow bare Delete so it cannot char-delete marker lines.
            if (controller.mode == CellModeController.Mode.COMMAND) return
            // Edit mode: directly above a marker = the cell's LAST line; Delete at
            // (lastLine, lineEnd) would swallow the marker's newline. Skip the
            // basic delete only when it would actually do that.
            val c = caret ?: editor.caretModel.currentCaret
            val line = c.logicalPosition.line
            val doc = editor.document
            // lineLen is the column of the line end, e.g. 5 for "x = 1". It lets the guard tell a
            // caret at the end from one inside the line. Out-of-range lines give 0.
            val lineLen = if (line in 0 until doc.lineCount)
                doc.getLineEndOffset(line) - doc.getLineStartOffset(line) else 0
            // The last line has no next line, so next is null. Delete there cannot merge a marker.
            val next = if (line < doc.lineCount - 1) lineText(editor, line + 1) else null
            if (MarkerGuard.deleteWouldMergeMarker(next, c.logicalPosition.column, lineLen, c.hasSelection())) return
        }
        original.execute(editor, caret, dataContext)
    }
}
