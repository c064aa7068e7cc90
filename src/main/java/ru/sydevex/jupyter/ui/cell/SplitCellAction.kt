package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.platform.NotebookCellInfo

/** Splits the cell at the caret (enabled only when the caret is below the cell's marker line). */
class SplitCellAction : NotebookCellAction() {
    override fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor): Boolean {
        val caretLine = editor.caretModel.currentCaret.logicalPosition.line
        // The caret must be strictly below the marker line and within the cell. For a cell on
        // lines 4–9, caret lines 5 through 9 qualify.
        return caretLine > cell.firstLine && caretLine <= cell.lastLine
    }

    override fun perform(project: Project, editor: Editor, cell: NotebookCellInfo) =
        CellEditing.splitAtCaret(project, editor, cell)
}
