/*
 * Runs a contiguous range of cells, either the command-mode selection from CellModeController or
 * the single cell at the context line when there is no selection. The choice is made once in
 * actionPerformed, and both branches end in the same NotebookRun background call.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware

import ru.sydevex.jupyter.platform.CellModeController
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

/**
 * Run every cell in the Jupyter command-mode selection.
 *
 * With no command-mode selection it falls back to the single cell under the caret.
 * Visible within a resolvable notebook.
 */
class RunSelectedCellsAction : AnAction(), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Enablement checks only that a notebook context resolves; whether a selection or a
        // context cell exists is decided later.
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val all = NotebookCellInfoResolver.allCells(editor.document)
        // This is null when the editor has no CellModeController or no active selection, which
        // selects the fallback branch.
        val selection = CellModeController.get(editor)?.selection
        val cells = if (selection != null) {
            // The selection's min and max act as ordinal bounds, so the selection's order does not
            // matter.
            RunScope.inRange(all, selection.min, selection.max)
        } else {
            // With no selection and the caret outside any cell, nothing runs.
            val contextCell = contextCellOrdinal(e, editor) ?: return
            // Passing one ordinal as both bounds yields just that cell; for example, caret in cell
            // 3 gives inRange(all, 3, 3).
            RunScope.inRange(all, contextCell, contextCell)
        }
        NotebookRun.runCellsInBackground(ctx, editor, cells, "Running selected cells")
    }
}
