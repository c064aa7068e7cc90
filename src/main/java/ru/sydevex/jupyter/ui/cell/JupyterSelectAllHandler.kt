package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import ru.sydevex.jupyter.platform.CellModeController
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

/**
 * Makes **Ctrl/Cmd+A** cell-aware inside a notebook editor:
 *
 * - The first press inside a cell selects **just that cell's body** (from the line
 *   after the `#%%` marker through the cell's last line) and parks the caret at the
 *   end of it.
 * - A second press from that state falls through to the wrapped (original)
 *   Select-All handler.
 */
class JupyterSelectAllHandler(
    private val original: EditorActionHandler,
) : EditorActionHandler() {

    /**
     * Always reports enabled, so every press reaches doExecute, which decides whether to hand off
     * to the original handler.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        val controller = CellModeController.get(editor)
        // Off in command mode and on multi-caret editors — defer to the IDE verbatim.
        if (controller == null || controller.mode == CellModeController.Mode.COMMAND ||
            editor.caretModel.caretCount > 1
        ) {
            original.execute(editor, caret, dataContext)
            return
        }

        val doc = editor.document
        // A null caret falls back to the primary caret. Multi-caret editors were already handed
        // off above, so this is the only caret.
        val target = caret ?: editor.caretModel.currentCaret
        val cell = NotebookCellInfoResolver.cellAtOrNull(doc, target.logicalPosition.line)

        // Only act when the cell has a body to isolate (not a lone marker).
        if (cell == null || cell.firstLine + 1 > cell.lastLine) {
            original.execute(editor, caret, dataContext)
            return
        }
        // The body runs from the line after the marker through the cell's last line. For a cell on
        // lines 3–7, that is the start of line 4 to the end of line 7.
        val start = doc.getLineStartOffset(cell.firstLine + 1)
        val end = doc.getLineEndOffset(cell.lastLine)
        // Body lines can all be empty, making start == end. There is nothing to select then, so
        // Ctrl/Cmd+A behaves normally.
        if (start >= end) {
            original.execute(editor, caret, dataContext)
            return
        }

        val sel = editor.selectionModel
        // The second press is detected only by an exact offset match. Any edit or other selection
        // makes the next press a first press again.
        val alreadyThisCell = sel.hasSelection() && sel.selectionStart == start && sel.selectionEnd == end
        if (alreadyThisCell) {
            // Second press → original Select-All.
            original.execute(editor, caret, dataContext)
        } else {
            // The selection is set after the caret move, so the caret ends up at the end of the
            // body.
            editor.caretModel.currentCaret.moveToOffset(end)
            sel.setSelection(start, end)
        }
    }
}
