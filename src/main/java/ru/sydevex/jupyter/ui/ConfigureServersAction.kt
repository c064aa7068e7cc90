/*
 * Opens the Jupyter servers settings dialog for the current project. The action is shown only when
 * a project exists and the license is active.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.ui.settings.JupyterServersDialog

/**
 * Opens the Jupyter servers settings dialog.
 */
class ConfigureServersAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible =
            e.project != null && JupyterLicense.isActive()
    }
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // The license is checked again at invocation, and a false result from requireActive ends
        // the action before the dialog opens.
        if (!JupyterLicense.requireActive(project)) return
        JupyterServersDialog(project).show()
    }
}
