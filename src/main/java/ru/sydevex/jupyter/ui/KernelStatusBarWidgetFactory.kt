/*
 * Registers the kernel status widget with the IDE. The widget is offered only while the license is
 * active and may appear on any status bar. Each widget it creates is disposed through Disposer on
 * removal. WIDGET_ID ties the factory to the widget's ID and to refresh.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import ru.sydevex.jupyter.license.JupyterLicense

class KernelStatusBarWidgetFactory : StatusBarWidgetFactory {

    override fun getId(): String = WIDGET_ID

    override fun getDisplayName(): String = "Jupyter Kernel"

    override fun isAvailable(project: Project): Boolean = JupyterLicense.isActive()

    override fun createWidget(project: Project): StatusBarWidget = KernelStatusBarWidget(project)

    override fun disposeWidget(widget: StatusBarWidget) = Disposer.dispose(widget)

    override fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
}
