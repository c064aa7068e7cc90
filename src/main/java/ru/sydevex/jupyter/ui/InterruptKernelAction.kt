/*
 * Interrupts the kernel of the notebook in the current editor. Both update and actionPerformed
 * resolve the event's notebook context and look up its existing execution target. update uses
 * isAlive and isBusy to set visibility and enablement, while actionPerformed hands
 * target.interrupt() to a pooled thread and logs any failure there.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbAware

/**
 * Editor-wide Interrupt of the notebook's running kernel.
 * Visible while the editor's kernel is alive, enabled only while it is busy.
 */
class InterruptKernelAction : AnAction(), DumbAware {

    /**
     * update runs on a background thread, so the context and target lookups stay off the EDT.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e)
        if (ctx == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }
        val target = ExecutionTarget.existing(ctx.project, ctx.originalFile)
        // No kernel = hidden, idle = visible but disabled, busy = enabled.
        e.presentation.isVisible = target?.isAlive == true
        e.presentation.isEnabled = target?.isBusy == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val target = ExecutionTarget.existing(ctx.project, ctx.originalFile) ?: return
        // The interrupt runs on a pooled thread so a slow kernel reply does not block the EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            val failure = runCatching { target.interrupt() }.exceptionOrNull()
            // runCatching catches every exception, including cancellation;
            // ProcessCanceledException is left unlogged because it signals cancellation, not a
            // failed interrupt.
            if (failure != null && failure !is ProcessCanceledException) {
                LOG.warn("Interrupt kernel failed for ${ctx.originalFile.path}", failure)
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(InterruptKernelAction::class.java)
    }
}
