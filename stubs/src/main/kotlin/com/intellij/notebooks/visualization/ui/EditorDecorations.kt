// Stand-in for the IntelliJ notebooks module: the notebook editor's decorations follow the caret, and cells that
// scroll into view are asked to check their inlays.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import javax.swing.event.ChangeListener

object DecoratedEditor {
    /** Cell decorations depend on the selected cell, so the content is painted again when the caret moves. */
    @JvmStatic
    fun install(editor: EditorImpl, manager: NotebookCellInlayManager) {
        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) = editor.contentComponent.repaint()
        }, manager)
    }
}

object NotebookVisibleCellsBatchUpdater {
    @JvmStatic
    fun install(editor: EditorImpl) {
        val viewport = editor.scrollPane.viewport
        val listener = ChangeListener {
            val visible = viewport.viewRect
            NotebookCellInlayManager.get(editor)?.cells?.forEach { cell ->
                if (cell.view?.calculateBounds()?.intersects(visible) == true) cell.checkAndRebuildInlays()
            }
        }
        viewport.addChangeListener(listener)
        Disposer.register(editor.disposable) { viewport.removeChangeListener(listener) }
    }
}
