/*
 * Runs the cell under the caret when it is a code cell, then moves the selection to the cell below
 * through CellEditing, and re-renders non-code cells instead of running them. Visibility comes
 * from RunCellAction.isNotebookEditor, while actionPerformed repeats its own notebook checks
 * before acting.
 */
package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.platform.MarkdownCellRenderer
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind
import ru.sydevex.jupyter.ui.RunCellAction

/** Runs this cell (if it is a code cell) and moves the selection below. */
class RunCellAndSelectBelowAction : AnAction(), DumbAware {

    /**
     * BGT lets update run off the UI thread; update only calls RunCellAction.isNotebookEditor.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = RunCellAction.isNotebookEditor(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val source = editor.virtualFile as? LightVirtualFile ?: return
        // Only a LightVirtualFile carrying an original-file binding counts as a notebook; for any
        // other file nothing happens.
        if (source.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) == null) return
        val line = editor.caretModel.currentCaret.logicalPosition.line
        val cell = NotebookCellInfoResolver.cellAt(editor.document, line) ?: return
        if (cell.kind == NotebookCellKind.CODE) RunCellAction.execute(project, editor, source, cell)
        // The selection moves below whether or not the cell was run.
        CellEditing.selectBelow(project, editor, cell)
        // Non-code cells are not executed; refresh their rendering instead.
        if (cell.kind != NotebookCellKind.CODE) {
            MarkdownCellRenderer.refreshFor(editor)
        }
    }
}
