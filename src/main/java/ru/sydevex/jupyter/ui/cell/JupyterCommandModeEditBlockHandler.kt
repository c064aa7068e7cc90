/*
 * Wraps an editor action so that it does nothing while the editor's cell-mode controller is in
 * Command Mode, and otherwise runs the wrapped handler unchanged.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import ru.sydevex.jupyter.platform.CellModeController

/**
 * Блокирует редактирующее действие в Command Mode; в остальных случаях
 * делегирует исходному обработчику.
 */
class JupyterCommandModeEditBlockHandler(private val original: EditorActionHandler) : EditorActionHandler() {
    /**
     * Always enabled, so the mode check happens in doExecute at the time of the keystroke.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        val controller = CellModeController.get(editor)
        // With no controller the ?. comparison is false, so such editors reach the original
        // handler.
        if (controller?.mode == CellModeController.Mode.COMMAND) return
        original.execute(editor, caret, dataContext)
    }
}
