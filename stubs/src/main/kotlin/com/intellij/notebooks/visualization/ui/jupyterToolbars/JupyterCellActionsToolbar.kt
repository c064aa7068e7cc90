// Stand-in for the IntelliJ notebooks module: the floating toolbar of a cell's actions.
package com.intellij.notebooks.visualization.ui.jupyterToolbars

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import java.awt.BorderLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.JPanel

/** Shows [actionGroup]'s actions for [target]'s data; [onResize] is called when its size changes. */
class JupyterCellActionsToolbar(actionGroup: ActionGroup, target: JComponent, onResize: () -> Unit) : JPanel(BorderLayout()) {
    private val toolbar = ActionToolbarImpl("JupyterCellActionsToolbar", actionGroup, true)

    init {
        toolbar.setTargetComponent(target)
        add(toolbar, BorderLayout.CENTER)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = onResize()
        })
    }

    fun setTargetComponent(component: JComponent) = toolbar.setTargetComponent(component)
}
