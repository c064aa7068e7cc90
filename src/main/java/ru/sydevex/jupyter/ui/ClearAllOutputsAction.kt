/*
 * Clears the outputs of every cell, and is enabled only when the event resolves to a notebook
 * context; it passes that context and the editor to clearOutputs.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware

/** Clears the outputs of all cells. */
internal class ClearAllOutputsAction : AnAction(), DumbAware {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // A null onlyCell leaves no single-cell limit, so every cell's outputs are cleared.
        clearOutputs(ctx, editor, onlyCell = null)
    }
}
