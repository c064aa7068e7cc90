/*
 * Runs all code cells of the open notebook as one background batch. Cells are read from the
 * editor's document, and every cell whose kind is not CODE is dropped before the list goes to
 * NotebookRun.runCellsInBackground.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind

/**
 * Run every code cell top → bottom in one batch. Non-code cells are
 * skipped. The shared loop is [NotebookRun.runCellsInBackground].
 */
class RunAllCellsAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        // The action also needs an editor, so it does nothing when no editor is in the event, even
        // if the notebook context resolved.
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // The filter keeps the order that allCells returns, so the code cells run in that same
        // order.
        val cells = NotebookCellInfoResolver.allCells(editor.document)
            .filter { it.kind == NotebookCellKind.CODE }
        NotebookRun.runCellsInBackground(ctx, editor, cells, "Running all cells")
    }
}
