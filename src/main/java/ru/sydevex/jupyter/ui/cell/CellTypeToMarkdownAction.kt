package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellKind

/** Change the cell type to Markdown (rewrite its `# %%` marker). Hidden on a markdown cell. */
class CellTypeToMarkdownAction : NotebookCellAction() {
    /**
     * Offered only when the kind would change; cells, idx and editor are accepted but not
     * consulted.
     */
    override fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor) =
        cell.kind != NotebookCellKind.MARKDOWN
    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.changeType(project, editor, cell, NotebookCellKind.MARKDOWN)
}
