package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellKind

/** Add a new (empty code) cell below the current one. */
class AddCellBelowAction : NotebookCellAction() {
    /**
     * Always a CODE cell, regardless of the current cell's kind.
     */
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.addBelow(project, editor, cell, NotebookCellKind.CODE)
}
