package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Cut the cell: copy its whole source (incl. marker) to the clipboard, then delete it. */
class CutCellAction : NotebookCellAction() {
    /**
     * Gets the project, unlike copying, because cutting also deletes the cell.
     */
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.cutCell(project, editor, cell)
}
