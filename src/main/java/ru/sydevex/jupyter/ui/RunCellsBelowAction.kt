/*
 * Runs the context cell and every cell after it, as found in the editor document. The list is
 * handed to NotebookRun for a background run.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware

import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

/**
 * Run the context cell and every cell below it.
 */
class RunCellsBelowAction : AnAction(), DumbAware {
    /**
     * BGT puts update on a background thread, so it must stay free of Swing access.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Enablement checks only that a notebook context resolves, not that the context line lies
        // inside a cell.
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // If the line lies outside every cell, nothing runs and no message is shown.
        val contextCell = contextCellOrdinal(e, editor) ?: return
        // The context cell itself is included here.
        val cells = RunScope.belowInclusive(NotebookCellInfoResolver.allCells(editor.document), contextCell)
        NotebookRun.runCellsInBackground(ctx, editor, cells, "Running cells below")
    }
}
