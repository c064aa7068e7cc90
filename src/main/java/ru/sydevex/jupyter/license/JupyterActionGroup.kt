/*
 * Shows and enables the plugin's action group only while the license check passes; the update runs
 * on a background thread and also during indexing.
 */
package ru.sydevex.jupyter.license

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware

class JupyterActionGroup : DefaultActionGroup(), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = JupyterLicense.isActive()
    }
}
