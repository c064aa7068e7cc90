/*
 * Clears the outputs of the one notebook cell under the editor's context line. The action is shown
 * only when NotebookActionContext resolves a context, and the cell's ordinal is passed to
 * clearOutputs.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

class ClearCellOutputAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // Returns without doing anything when the line chosen by contextLine lies in no cell, so
        // the action can do nothing even while it is enabled.
        val info = NotebookCellInfoResolver.cellAt(editor.document, NotebookCellInfoResolver.contextLine(e, editor)) ?: return
        clearOutputs(ctx, editor, info.ordinal)
    }
}
