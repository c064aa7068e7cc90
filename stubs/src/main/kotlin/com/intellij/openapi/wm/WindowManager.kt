// Stand-in for the IntelliJ Platform: the project frames' parts the plug-in reaches — the status bar.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import javax.swing.JComponent
import javax.swing.JPanel

class WindowManager private constructor() {
    /** The project's status bar (made on first use). */
    fun getStatusBar(project: Project): StatusBar? =
        if (project.isDisposed) null else project.getUserData(STATUS_BAR) ?: StatusBar(project).also { project.putUserData(STATUS_BAR, it) }

    companion object {
        private val STATUS_BAR = Key.create<StatusBar>("com.intellij.openapi.wm.StatusBar")
        private val instance = WindowManager()

        @JvmStatic
        fun getInstance(): WindowManager = instance
    }
}

/**
 * The status bar, with a widget from each registered statusBarWidgetFactory available in the project (made on first
 * use, disposed with the project); its widgets are painted again when told of a change.
 */
class StatusBar internal constructor(private val project: Project) {
    val component: JComponent = JPanel()

    /** The widgets in factory order. */
    val widgets: List<StatusBarWidget> by lazy {
        FACTORIES.extensionList.filter { it.isAvailable(project) && it.canBeEnabledOn(this) }.map { factory ->
            factory.createWidget(project).also { widget ->
                widget.install(this)
                Disposer.register(project) { factory.disposeWidget(widget) }
            }
        }
    }

    fun updateWidget(widgetId: String) {
        // The widgetId is ignored here and the whole panel is laid out and repainted, whereas the
        // IntelliJ Platform updates only that widget.
        component.revalidate()
        component.repaint()
    }

    /** What each text widget shows now, by id. */
    fun texts(): Map<String, String> = widgets.associate { w ->
        w.ID() to ((w.getPresentation() as? StatusBarWidget.TextPresentation)?.getText() ?: "")
    }

    private companion object {
        val FACTORIES = ExtensionPointName<StatusBarWidgetFactory>("com.intellij.statusBarWidgetFactory")
    }
}
