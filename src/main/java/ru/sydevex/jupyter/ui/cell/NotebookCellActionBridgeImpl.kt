/*
 * Fulfils NotebookCellActionBridge by forwarding cell insertion to CellEditing and typed
 * characters to JupyterCommandKeys, passing every argument through unchanged and keeping no state
 * of its own.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellActionBridge
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellKind

/**
 * Implementation of [NotebookCellActionBridge]: delegates to the
 * cell-editing helpers ([CellEditing], [JupyterCommandKeys]).
 */
class NotebookCellActionBridgeImpl : NotebookCellActionBridge {
    /**
     * The kind argument passes straight through, so the caller chooses the new cell's type.
     */
    override fun addCellBelow(project: Project, editor: Editor, cell: NotebookCellInfo, kind: NotebookCellKind) =
        CellEditing.addBelow(project, editor, cell, kind)

    override fun addCellAbove(project: Project, editor: Editor, cell: NotebookCellInfo, kind: NotebookCellKind) =
        CellEditing.addAbove(project, editor, cell, kind)

    /**
     * Whatever JupyterCommandKeys.handle returns becomes this method's result.
     */
    override fun handleCommandKey(editor: Editor, charTyped: Char) = JupyterCommandKeys.handle(editor, charTyped)
}
