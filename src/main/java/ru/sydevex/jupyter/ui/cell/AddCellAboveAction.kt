/*
 * Wires the add-above command into the notebook cell action framework, handing all editing to
 * CellEditing.addAbove.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellKind

/** Add a new cell above the current one. */
class AddCellAboveAction : NotebookCellAction() {
    /**
     * The new cell's kind is fixed to CODE here, whatever kind the current cell has.
     */
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.addAbove(project, editor, cell, NotebookCellKind.CODE)
}
