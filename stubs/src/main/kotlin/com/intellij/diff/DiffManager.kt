// Stand-in for the IntelliJ Platform: shows diffs with the first registered or built-in tool that can show them
// (a suppressive tool hides the tools it replaces); the stand-in prints what the viewer shows.
package com.intellij.diff

import com.intellij.diff.impl.DiffViewerImpl
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffTool
import com.intellij.diff.tools.simple.SimpleDiffTool
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JPanel

class DiffManager private constructor() {
    fun showDiff(project: Project?, request: DiffRequest) {
        val context = DiffContext(project)
        val tool = toolFor(context, request)
        if (tool == null) {
            HostQuestions.out.println("[diff] ${request.title.orEmpty()}: no diff tool can show it")
            return
        }
        // The platform opens the viewer in a diff window, while this stub builds it only to print
        // a description and then disposes it.
        val viewer = tool.createComponent(context, request)
        try {
            HostQuestions.out.println("[diff] ${request.title.orEmpty()} (${tool.getName()})")
            (viewer as? DiffViewerImpl)?.let { HostQuestions.out.println(it.describe()) }
        } finally {
            Disposer.dispose(viewer)
        }
    }

    /** A panel whose viewer is replaced on each [DiffRequestPanel.setRequest] and disposed with [parent]. */
    fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel {
        val panel = object : DiffRequestPanel, Disposable {
            private var viewer: FrameDiffTool.DiffViewer? = null
            override val component = JPanel(BorderLayout())
            override val preferredFocusedComponent: JComponent? get() = viewer?.getPreferredFocusedComponent()

            override fun setRequest(request: DiffRequest?) {
                viewer?.let { Disposer.dispose(it) }
                viewer = null
                component.removeAll()
                if (request != null) {
                    val context = DiffContext(project)
                    viewer = toolFor(context, request)?.createComponent(context, request)
                    viewer?.let { component.add(it.getComponent(), BorderLayout.CENTER) }
                }
                component.revalidate()
            }

            override fun dispose() = setRequest(null)
        }
        Disposer.register(parent, panel)
        return panel
    }

    private fun toolFor(context: DiffContext, request: DiffRequest): FrameDiffTool? {
        val tools = TOOLS.extensionList.filterIsInstance<FrameDiffTool>() + listOf(SimpleDiffTool, UnifiedDiffTool)
        val suppressed = tools.filterIsInstance<SuppressiveDiffTool>()
            .filter { runCatching { it.canShow(context, request) }.getOrDefault(false) }
            .flatMap { it.getSuppressedTools() }
        return tools.firstOrNull { tool -> suppressed.none { it.isInstance(tool) } && tool.canShow(context, request) }
    }

    companion object {
        private val TOOLS = ExtensionPointName<Any>("com.intellij.diff.DiffTool")
        private val instance = DiffManager()

        @JvmStatic
        fun getInstance(): DiffManager = instance
    }
}
