/*
 * Fills the tool window with a single VariablesPanel, created when the platform builds the
 * window's content.
 */
package ru.sydevex.jupyter.vars

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * The "Jupyter Variables" tool window: one [VariablesPanel] for the project.
 */
class VariablesToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val panel = VariablesPanel(project)
        // The empty display name leaves the tab untitled, and false makes the content not
        // lockable.
        val content = ContentFactory.getInstance().createContent(panel, "", false)
        // The panel's refresh listener is removed when the content goes.
        content.setDisposer(panel)
        toolWindow.contentManager.addContent(content)
    }
}
