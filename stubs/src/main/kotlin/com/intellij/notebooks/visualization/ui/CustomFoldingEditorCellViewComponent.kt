// Stand-in for the IntelliJ notebooks module: shows a component in place of a cell's text (the text folded away).
package com.intellij.notebooks.visualization.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

class CustomFoldingEditorCellViewComponent(private val cell: EditorCell, private val component: JComponent) : Disposable {
    private var fold: FoldRegion? = null
    private var inlay: Inlay<*>? = null

    /** Folds the cell's lines away and shows the component above them; throws when the lines cannot be folded. */
    fun updateCellFolding(ctx: UpdateContext) {
        val editor = cell.editor
        val interval = cell.intervalOrNull ?: error("The cell is gone")
        val start = interval.getCellStartOffset(editor)
        val end = interval.getCellEndOffset(editor)
        removeFolding()
        var region: FoldRegion? = null
        editor.foldingModel.runBatchFoldingOperation {
            region = editor.foldingModel.createFoldRegion(start, end, "", null, true)?.also { it.isExpanded = false }
        }
        fold = region ?: error("Cannot fold the cell's text $start..$end")
        inlay = EditorEmbeddedComponentManager.getInstance().addComponent(
            editor, component,
            EditorEmbeddedComponentManager.Properties(EditorEmbeddedComponentManager.ResizePolicy.none(), null, false, true, true, true, 0, start),
        )
        ctx.requestRelayout()
    }

    private fun removeFolding() {
        inlay?.let { Disposer.dispose(it) }
        inlay = null
        fold?.let { if (it.isValid) cell.editor.foldingModel.removeFoldRegion(it) }
        fold = null
    }

    override fun dispose() = removeFolding()
}
