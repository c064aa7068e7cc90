package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Copy the whole cell source (incl. its `# %%` marker) to the clipboard. */
class CopyCellAction : NotebookCellAction() {
    /**
     * No project is passed on; only the editor and cell are used.
     */
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.copyCell(editor, cell)
}
