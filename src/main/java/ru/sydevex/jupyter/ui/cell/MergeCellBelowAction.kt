/*
 * Enables merge-below wherever a next cell exists and hands the merge itself to CellEditing.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Merges this cell with the one below. */
class MergeCellBelowAction : NotebookCellAction() {
    /**
     * With 3 cells, 0 until 2 admits indices 0 and 1; the last cell has nothing to merge with.
     */
    override fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor): Boolean =
        idx in 0 until cells.size - 1

    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.mergeBelow(project, editor, cell)
}
