/*
 * Registers the cell-mode indicator under MODE_WIDGET_ID, the same ID the widget reports. It is
 * offered only while JupyterLicense.isActive() returns true, may go on any status bar, and is
 * released through Disposer.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import ru.sydevex.jupyter.license.JupyterLicense

/** Creates the cell-mode status-bar indicator. */
class ModeStatusBarWidgetFactory : StatusBarWidgetFactory {

    override fun getId(): String = MODE_WIDGET_ID

    override fun getDisplayName(): String = "Jupyter Cell Mode"

    override fun isAvailable(project: Project): Boolean = JupyterLicense.isActive()

    override fun createWidget(project: Project): StatusBarWidget = ModeStatusBarWidget(project)

    /**
     * The widget is disposed through Disposer, which releases its editor-based listeners.
     */
    override fun disposeWidget(widget: StatusBarWidget) = Disposer.dispose(widget)

    override fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
}
