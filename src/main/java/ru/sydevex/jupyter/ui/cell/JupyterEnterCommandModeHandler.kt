/*
 * Wraps an editor action so that in Edit Mode it switches the cell-mode controller to Command Mode
 * instead of running the action; with no controller, or already in Command Mode, the wrapped
 * handler runs.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import ru.sydevex.jupyter.platform.CellModeController

/**
 * In Edit Mode switches to Command Mode; otherwise delegates to the original handler.
 */
class JupyterEnterCommandModeHandler(private val original: EditorActionHandler) : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        val controller = CellModeController.get(editor)
        // Only Edit Mode is intercepted, so pressing the key again in Command Mode reaches the
        // original action.
        if (controller != null && controller.mode == CellModeController.Mode.EDIT) {
            controller.enterCommand()
        } else {
            original.execute(editor, caret, dataContext)
        }
    }
}
