// Stand-in for the IntelliJ notebooks module: a cell controller that keeps one highlighter over its cell's lines.
package com.intellij.notebooks.visualization.controllers.selfUpdate.common

import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes

abstract class NotebookCellSelfHighlighterController(val editorCell: EditorCell) : SelfManagedCellController {
    val editor: EditorImpl = editorCell.editor
    private var highlighter: RangeHighlighter? = null

    abstract fun getHighlighterLayer(): Int

    abstract fun getTextAttribute(): TextAttributes

    open fun customizeHighlighter(cellHighlighter: RangeHighlighterEx) {}

    /** (Re)creates the highlighter when the cell's range changed. */
    override fun checkAndRebuildInlays() {
        val interval = editorCell.intervalOrNull ?: return removeHighlighter()
        val start = interval.getCellStartOffset(editor)
        val end = interval.getCellEndOffset(editor)
        val current = highlighter
        if (current != null && current.isValid && current.startOffset == start && current.endOffset == end) return
        removeHighlighter()
        val h = editor.markupModel.addRangeHighlighter(start, end, getHighlighterLayer(), getTextAttribute(), HighlighterTargetArea.LINES_IN_RANGE)
        customizeHighlighter(h as RangeHighlighterEx)
        highlighter = h
    }

    override fun dispose() = removeHighlighter()

    private fun removeHighlighter() {
        highlighter?.let { if (it.isValid) editor.markupModel.removeHighlighter(it) }
        highlighter = null
    }
}
