package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Delete the cell's whole span (all its lines, including its `# %%` marker). */
class DeleteCellAction : NotebookCellAction() {
    /**
     * Gets the project since deleting edits the document, unlike a plain copy.
     */
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.delete(project, editor, cell)
}
