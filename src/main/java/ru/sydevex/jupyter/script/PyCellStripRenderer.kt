/*
 * Draws the active-cell bar on every gutter paint. It finds the caret line, asks the controller
 * for that cell's line range, converts the range to pixel rows and fills a narrow rectangle.
 */
package ru.sydevex.jupyter.script

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI

import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle

/**
 * Paints the "active cell" indicator: a thin solid-blue vertical bar in the
 * gutter at the whitespace separator, spanning the active cell's full line
 * range.
 */
internal class PyCellStripRenderer(
    private val controller: PyCellDecorationController,
) : LineMarkerRendererEx {

    override fun getPosition(): LineMarkerRendererEx.Position = LineMarkerRendererEx.Position.CUSTOM

    override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
        val ed = editor as? EditorEx ?: return
        val doc = ed.document
        val caretLine = doc.getLineNumber(ed.caretModel.offset)
        val range = controller.activeCellRange(caretLine) ?: return

        val startOff = doc.getLineStartOffset(range.first)
        val endOff = doc.getLineEndOffset(range.last)
        val yTop = ed.offsetToXY(startOff).y
        val yBottom = ed.offsetToXY(endOff).y + ed.lineHeight
        if (yBottom <= yTop) return

        val gutter = ed.gutterComponentEx
        // The bar starts one scaled pixel left of the separator, clamped to 0 so a narrow gutter
        // never gives a negative x.
        val x = (gutter.whitespaceSeparatorOffset - JBUI.scale(1)).coerceAtLeast(0)
        val width = JBUI.scale(3)

        val saved = g.color
        try {
            g.color = ACTIVE_STRIP_COLOR
            g.fillRect(x, yTop, width, yBottom - yTop)
        } finally {
            g.color = saved
        }
    }

    private companion object {
        val ACTIVE_STRIP_COLOR: JBColor = JBColor(Color(0x40, 0x83, 0xC9), Color(0x40, 0x83, 0xC9))
    }
}
