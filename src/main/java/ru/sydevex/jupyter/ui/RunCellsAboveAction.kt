/*
 * Runs the cells that lie above the cell at the caret or right-click line. The cell list comes
 * from the editor document and is handed to NotebookRun for a background run.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware

import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

/**
 * Run the cells above the context cell.
 */
class RunCellsAboveAction : AnAction(), DumbAware {
    /**
     * BGT makes the platform call update on a background thread, so update must not touch Swing
     * components.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Enablement checks only that a notebook context resolves; if the context line sits
        // outside any cell, the action still shows, and actionPerformed then returns without
        // running anything.
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // A null ordinal means the line is in no cell, and the action then ends silently.
        val contextCell = contextCellOrdinal(e, editor) ?: return
        val cells = RunScope.above(NotebookCellInfoResolver.allCells(editor.document), contextCell)
        NotebookRun.runCellsInBackground(ctx, editor, cells, "Running cells above")
    }
}
