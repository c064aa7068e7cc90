/*
 * Restarts the kernel and then runs every code cell of the notebook in document order. `update`
 * shows the action only when `NotebookActionContext.resolve` finds a context. `actionPerformed`
 * also needs an editor, collects only CODE cells from its document, and hands them to
 * `NotebookRun.runCellsInBackground` with `restartFirst = true`, so the restart happens before any
 * cell runs.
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
 * "Restart kernel and run all": restarts the kernel, then runs all code cells top-to-bottom.
 */
class RestartAndRunAllAction : AnAction(), DumbAware {

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val ctx = NotebookActionContext.resolve(e) ?: return
    // If either the context or the editor is missing, the action does nothing.
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val codeCells = NotebookCellInfoResolver.allCells(editor.document)
      .filter { it.kind == NotebookCellKind.CODE }
    NotebookRun.runCellsInBackground(ctx, editor, codeCells, "Restart & Run All", restartFirst = true)
  }
}
