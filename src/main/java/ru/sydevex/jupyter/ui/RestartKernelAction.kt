/*
 * Restarts the notebook's kernel on request: the action is shown only when a notebook context
 * resolves, asks the user to confirm, and then does the work in a background task. Inside the task
 * it resolves an execution target and restarts it. On success the variables view is told to
 * refresh; on failure the error is logged and shown in a dialog. The status bar widget is
 * refreshed after either outcome.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import ru.sydevex.jupyter.vars.VariablesService

/**
 * Restarts the notebook's kernel after the user confirms it.
 *
 * The target is resolved through [ExecutionTarget.resolveOrReport] with
 * [NotebookActionContext.defaultKernelSpec] as the kernel spec factory, and
 * then restarted in the background.
 */
class RestartKernelAction : AnAction(), DumbAware {
    /**
     * Running update on a background thread means NotebookActionContext.resolve is called off the
     * UI thread whenever the presentation refreshes.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        // If the user declines the confirmation, the method returns and the kernel is left
        // untouched.
        if (!confirmSharedKernelRestart(ctx.project, ctx.originalFile, "Restart Kernel")) return
        // The false argument makes the task non-cancellable from the progress UI.
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            ctx.project,
            "Restarting kernel…",
            false,
        ) {
            override fun run(indicator: ProgressIndicator) {
                // A null target ends the task early, before the status bar refresh at the end.
                val target = ExecutionTarget.resolveOrReport(
                    ctx.project, ctx.originalFile, "Restart Kernel",
                    noInterpreterMessage = "No Python executable found — install Python or set SDK.",
                    kernelSpec = { NotebookActionContext.defaultKernelSpec(ctx.project) },
                ) ?: return
                runCatching { target.restart() }
                    .onSuccess { VariablesService.getInstance(ctx.project).fireRefresh() }
                    .onFailure { e ->
                        if (e is ProcessCanceledException) throw e
                        LOG.warn("Restart kernel failed for ${ctx.originalFile.path}", e)
                        // The task runs on a background thread, so the error dialog is queued onto
                        // the UI thread.
                        ApplicationManager.getApplication().invokeLater {
                            Messages.showErrorDialog(
                                ctx.project,
                                "Kernel restart failed: ${e.message}",
                                "Restart Kernel",
                            )
                        }
                    }
                // This runs after both success and logged failure, so the widget shows the
                // kernel's new state either way.
                KernelStatusBarWidget.refresh(ctx.project)
            }
        })
    }

    companion object {
        private val LOG = Logger.getInstance(RestartKernelAction::class.java)
    }
}
