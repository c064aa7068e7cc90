package ru.sydevex.jupyter.script

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.ui.JBColor

import java.awt.Color
import java.awt.Graphics

/**
 * Paints a 1-pixel horizontal line at the top of the cell-marker line,
 * spanning from the left edge of the editor content to the right margin,
 * or to the right edge of the visible area when no margin is configured.
 */
object PyCellSeparatorRenderer : CustomHighlighterRenderer {

    override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
        if (editor !is EditorImpl) return
        // A highlighter becomes invalid once its range is deleted.
        if (!highlighter.isValid) return
        val startOffset = highlighter.startOffset
        val line = editor.document.getLineNumber(startOffset)
        // Skip line 0 — that's the file beginning, no separator above it.
        if (line <= 0) return

        // Visual line, so folding and soft wraps place the line correctly.
        val visualLine = editor.offsetToVisualLine(startOffset, false)
        val y = editor.visualLineToY(visualLine)

        val rightMargin = editor.settings.getRightMargin(editor.project)
        // The margin is in columns, converted to a pixel x on the same visual line.
        val x2 = if (rightMargin > 0) {
            editor.visualPositionToXY(VisualPosition(visualLine, rightMargin)).x
        } else {
            val rect = editor.scrollingModel.visibleArea
            rect.x + rect.width
        }

        g.color = SEPARATOR_COLOR
        // Drawn at the top edge of the marker line, from x 0 to x2.
        g.drawLine(0, y, x2, y)
    }

    private val SEPARATOR_COLOR: JBColor = JBColor(Color(0xE3, 0xE3, 0xE3), Color(0xE3, 0xE3, 0xE3))
}
