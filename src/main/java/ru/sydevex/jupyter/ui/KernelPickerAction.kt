package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import ru.sydevex.jupyter.license.JupyterLicense

/**
 * «Select Kernel…» action for the current notebook. Shown only when a project is open and the license
 * is active.
 */
class KernelPickerAction : AnAction() {

    /**
     * update() runs on a background thread, so JupyterLicense.isActive() must be callable off the
     * UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null && JupyterLicense.isActive()
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // The license is checked again because the action can also be run directly, for example
        // from the status bar widget, without update() running first.
        if (!JupyterLicense.requireActive(project)) return
        KernelPicker.choose(project, KernelPicker.currentNotebookFile(project, e.getData(CommonDataKeys.EDITOR)))
    }
}
