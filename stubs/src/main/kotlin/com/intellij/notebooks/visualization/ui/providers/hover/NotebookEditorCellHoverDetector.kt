// Stand-in for the IntelliJ notebooks module: marks the cell under the mouse pointer as hovered.
package com.intellij.notebooks.visualization.ui.providers.hover

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.util.Disposer
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

object NotebookEditorCellHoverDetector {
    @JvmStatic
    fun install(manager: NotebookCellInlayManager) {
        val content = manager.editor.contentComponent
        val listener = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) = hover(e.y)
            override fun mouseExited(e: MouseEvent) = hover(null)

            private fun hover(y: Int?) {
                val cells = manager.cells
                val over = y?.let { cells.firstOrNull { c -> c.view?.calculateBounds()?.let { y >= it.y && y < it.y + it.height } == true } }
                cells.forEach { it.setHovered(it === over) }
            }
        }
        content.addMouseMotionListener(listener)
        content.addMouseListener(listener)
        Disposer.register(manager) {
            content.removeMouseMotionListener(listener)
            content.removeMouseListener(listener)
        }
    }
}
