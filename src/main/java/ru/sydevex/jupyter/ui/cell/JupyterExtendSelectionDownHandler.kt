/*
 * Wraps an editor action so that in Command Mode it grows the controller's cell selection by one
 * cell downward; outside Command Mode, or without a controller, the wrapped action runs instead.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import ru.sydevex.jupyter.platform.CellModeController

/** Command Mode: расширить выделение ячеек на одну вниз; иначе — исходный обработчик. */
class JupyterExtendSelectionDownHandler(private val original: EditorActionHandler) : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        val controller = CellModeController.get(editor)
        if (controller != null && controller.mode == CellModeController.Mode.COMMAND) {
            // The +1 delta means downward; the Up handler passes -1 to the same controller method,
            // and this handler does no bounds check of its own.
            controller.extendSelection(1)
        } else {
            original.execute(editor, caret, dataContext)
        }
    }
}
