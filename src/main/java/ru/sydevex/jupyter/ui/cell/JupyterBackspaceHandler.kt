package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import ru.sydevex.jupyter.platform.CellModeController

/**
 * Backspace at the head of a cell that sits directly below a marker line must not drag
 * the marker's metadata (cell id / language) into this cell. See [MarkerGuard].
 * In Command Mode Backspace is swallowed.
 */
class JupyterBackspaceHandler(private val original: EditorActionHandler) : EditorActionHandler() {
    /**
     * Always enabled, so every Backspace reaches doExecute. There the Command Mode and marker
     * checks decide whether the original handler runs.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        val controller = CellModeController.get(editor)
        if (controller != null) {
            if (controller.mode == CellModeController.Mode.COMMAND) return
            // With no caret given, the check uses the current caret. The original handler still
            // receives the caret exactly as passed.
            val c = caret ?: editor.caretModel.currentCaret
            val line = c.logicalPosition.line
            // Line 0 has no line above it, so prev is null and no marker can be merged.
            val prev = if (line > 0) lineText(editor, line - 1) else null
            if (MarkerGuard.backspaceWouldMergeMarker(prev, c.logicalPosition.column, c.hasSelection())) return
        }
        original.execute(editor, caret, dataContext)
    }
}
