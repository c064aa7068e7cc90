package ru.sydevex.jupyter.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.RightAlignedToolbarAction
import com.intellij.openapi.actionSystem.ex.ActionUtil

import ru.sydevex.jupyter.license.JupyterLicense

/**
 * Right-aligned kernel chip in the notebook editor's top toolbar. Shows the *current* notebook's
 * kernel label and opens the picker; the label comes from [KernelPicker.currentLabel].
 *
 * Attributes are re-derived on every update against the notebook file backing the editor the
 * event came from.
 */
class SelectKernelToolbarAction : AnAction(), RightAlignedToolbarAction {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Without an active license the chip is hidden, exactly as when there is no project.
        val project = e.project.takeIf { JupyterLicense.isActive() }
        e.presentation.isEnabledAndVisible = project != null
        if (project != null) {
            val file = KernelPicker.currentNotebookFile(project, e.getData(CommonDataKeys.EDITOR))
            // false turns off mnemonic parsing, so underscores in a kernel label show literally.
            e.presentation.setText("${KernelPicker.currentLabel(project, file)}  ▾", false)
        }
        // Icon and show-text flag are set even while hidden, so they are already in place when the
        // chip reappears.
        e.presentation.icon = AllIcons.Actions.ChangeView
        e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // update() only checked isActive; the license is checked again here because it can change
        // before the click.
        if (!JupyterLicense.requireActive(project)) return
        KernelPicker.choose(project, KernelPicker.currentNotebookFile(project, e.getData(CommonDataKeys.EDITOR)))
    }
}
