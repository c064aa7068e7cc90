/*
 * Enables moving a cell up unless it is the first one, then hands the move to CellEditing.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Moves this cell above the previous one. */
class MoveCellUpAction : NotebookCellAction() {
    /**
     * Index 0 is excluded because no cell lies above it.
     */
    override fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor): Boolean =
        idx > 0

    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.moveUp(project, editor, cell)
}
