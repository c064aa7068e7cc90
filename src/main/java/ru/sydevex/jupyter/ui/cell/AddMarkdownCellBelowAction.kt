package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellKind

/** Add a new (empty markdown) cell below the current one. */
class AddMarkdownCellBelowAction : NotebookCellAction() {
    /**
     * Same placement as adding a code cell below; only the new marker's kind differs.
     */
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.addBelow(project, editor, cell, NotebookCellKind.MARKDOWN)
}
