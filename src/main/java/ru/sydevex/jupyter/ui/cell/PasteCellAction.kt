package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Pastes the clipboard cell below this one (enabled only when there is a cell clipboard). */
class PasteCellAction : NotebookCellAction() {
    /**
     * This depends only on whether a cell clipboard exists, not on position, so any resolved cell
     * qualifies.
     */
    override fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor): Boolean =
        CellEditing.hasClipboard()

    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.pasteBelow(project, editor, cell)
}
