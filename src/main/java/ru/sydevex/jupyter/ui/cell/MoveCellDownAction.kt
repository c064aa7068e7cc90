/*
 * Enables moving a cell down wherever a next cell exists and hands the move to CellEditing.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Moves this cell below the next one. */
class MoveCellDownAction : NotebookCellAction() {
    /**
     * The last cell is never enabled; with a single cell, 0 until 0 is empty.
     */
    override fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor): Boolean =
        idx in 0 until cells.size - 1

    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.moveDown(project, editor, cell)
}
