package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellKind

/** Change the cell type to Raw (rewrite its `# %%` marker). Hidden on a raw cell. */
class CellTypeToRawAction : NotebookCellAction() {
    /**
     * Offered only when the kind would change; cells, idx and editor are accepted but unused.
     */
    override fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor) =
        cell.kind != NotebookCellKind.RAW
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.changeType(project, editor, cell, NotebookCellKind.RAW)
}
