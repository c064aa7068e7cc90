// Stand-in for the IntelliJ Platform: a project's tool windows, made from plugin.xml `toolWindow` declarations
// (their factory fills the content when the window is first asked for).
package com.intellij.openapi.wm

import com.intellij.ide.plugins.attr
import com.intellij.openapi.extensions.ExtensionsRegistry
import com.intellij.openapi.extensions.HostReflection
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.content.ContentManager
import java.util.concurrent.ConcurrentHashMap

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow internal constructor(val id: String, val project: Project) {
    val contentManager: ContentManager = ContentManager()
}

class ToolWindowManager private constructor(private val project: Project) {
    private val windows = ConcurrentHashMap<String, ToolWindow>()

    /** The window of [id], its content made by its factory the first time; null for an id no plugin.xml declares. */
    fun getToolWindow(id: String): ToolWindow? = windows[id] ?: synchronized(this) {
        windows[id] ?: run {
            val decl = ExtensionsRegistry.declarations("com.intellij.toolWindow").firstOrNull { it.element.attr("id") == id } ?: return null
            val factory = HostReflection.newInstance(Class.forName(decl.element.attr("factoryClass"), true, decl.plugin.classLoader)) as ToolWindowFactory
            ToolWindow(id, project).also { w ->
                Disposer.register(project, w.contentManager)
                windows[id] = w
                // Content is built here the first time the window is looked up, whereas the
                // IntelliJ Platform builds it when the window is first shown.
                factory.createToolWindowContent(project, w)
            }
        }
    }

    companion object {
        private val KEY = Key.create<ToolWindowManager>("com.intellij.openapi.wm.ToolWindowManager")

        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager =
            synchronized(project) { project.getUserData(KEY) ?: ToolWindowManager(project).also { project.putUserData(KEY, it) } }
    }
}
