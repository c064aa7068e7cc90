/*
 * Supplies the scaled colour, stroke, insets and edge positions for the active-cell outline, and
 * builds the two open halves of that outline. topPath runs up the left side, across the top and
 * down the right side, leaving the bottom open. bottomPath is its mirror, leaving the top open.
 * The spacer and prompt renderers in CellExecutionAnnotations draw these halves, so together they
 * frame the cell.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.ui.scale.JBUIScale
import java.awt.BasicStroke
import java.awt.Color
import java.awt.geom.Path2D

internal object ActiveCellFrame {
    val color: Color
        get() = NotebookColors.activeCellCommand

    fun stroke(): BasicStroke = BasicStroke(JBUIScale.scale(1.4f))

    fun strokeWidthPx(): Int = JBUIScale.scale(2)

    fun leftX(): Int = JBUIScale.scale(1)

    fun codeInset(): Int = JBUIScale.scale(8)

    fun vInset(): Int = JBUIScale.scale(8)

    /**
     * Visible width minus the vertical scrollbar (18 scaled px when the editor is not an EditorEx)
     * minus a 6 px margin. For example, 800 - 14 - 6 = 780 at scale 1. The result is clamped so it
     * never lies left of leftX().
     */
    fun rightX(editor: Editor): Int {
        val sw = (editor as? EditorEx)
            ?.scrollPane
            ?.verticalScrollBar
            ?.width
            ?: JBUIScale.scale(18)
        val right = editor.scrollingModel.visibleArea.width - sw - JBUIScale.scale(6)
        return right.coerceAtLeast(leftX())
    }

    /**
     * With arc 0, each quadTo's control point equals its end point, so the paths get square
     * corners.
     */
    fun arc(): Int = 0

    /**
     * The sides span topY..bottomY and are left open at the bottom so they can join the cell rows
     * below.
     */
    fun topPath(leftX: Int, topY: Int, rightX: Int, bottomY: Int, arc: Int): Path2D {
        val a = arc.toFloat()
        val left = leftX.toFloat()
        val top = topY.toFloat()
        val right = rightX.toFloat()
        val bottom = bottomY.toFloat()
        return Path2D.Float().apply {
            moveTo(left, bottom)
            lineTo(left, top + a)
            quadTo(left, top, left + a, top)
            lineTo(right - a, top)
            quadTo(right, top, right, top + a)
            lineTo(right, bottom)
        }
    }

    fun bottomPath(leftX: Int, topY: Int, rightX: Int, bottomY: Int, arc: Int): Path2D {
        val a = arc.toFloat()
        val left = leftX.toFloat()
        val top = topY.toFloat()
        val right = rightX.toFloat()
        val bottom = bottomY.toFloat()
        return Path2D.Float().apply {
            moveTo(left, top)
            lineTo(left, bottom - a)
            quadTo(left, bottom, left + a, bottom)
            lineTo(right - a, bottom)
            quadTo(right, bottom, right, bottom - a)
            lineTo(right, top)
        }
    }
}
