package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.ui.JBUI

import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent

import javax.swing.JComponent

/**
 * Widens the Notebooks plugin's per-cell folding strip and stretches it over the vertical span
 * of the cell it belongs to, computed from the cell's document lines.
 */
object CellFoldingBarWidener {
    /** Width of the strip in unscaled units. */
    private const val DESIRED_WIDTH = 6

    /** Set once we've attached listeners to a component, so it is never attached twice. */
    private const val ATTACHED_KEY = "openide.foldingBarWidener.attached"

    /**
     * Find the cell-folding-bar components in the editor's gutter and resize each to match its
     * enclosing cell's vertical span. Each component gets its listeners only once.
     */
    fun install(editor: EditorImpl) {
        val gutter = editor.gutterComponentEx
        // Handle components that are already present.
        for (comp in gutter.components) attach(editor, comp)
        // Watch for components added later (e.g. a cell created after the gutter was set up).
        gutter.addContainerListener(object : ContainerAdapter() {
            override fun componentAdded(e: ContainerEvent) = attach(editor, e.child)
        })
    }

    private fun attach(editor: EditorImpl, component: Component) {
        // Only components whose class name ends with this suffix are widened; every other gutter
        // child is left untouched.
        if (!component.javaClass.simpleName.endsWith("EditorCellFoldingBarComponent")) return
        // JComponent lets us stamp a client property so attaching stays idempotent.
        if (component is JComponent) {
            // Components that are not JComponent cannot carry the marker, so they get fresh
            // listeners each time they are seen.
            if (component.getClientProperty(ATTACHED_KEY) == true) return
            component.putClientProperty(ATTACHED_KEY, true)
        }
        reshape(editor, component)
        // Re-shape whenever the gutter component is moved or resized.
        component.addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) = reshape(editor, component)
            override fun componentResized(e: ComponentEvent) = reshape(editor, component)
        })
    }

    private fun reshape(editor: EditorImpl, component: Component) {
        // Listeners may still fire after the editor has been disposed.
        if (editor.isDisposed) return
        // The strip's midpoint, rather than its top edge, picks the cell it belongs to.
        val midY = component.y + component.height / 2
        val (newY, newH) = cellYRangeAt(editor, midY) ?: return
        val newW = JBUI.scale(DESIRED_WIDTH)
        val newX = component.x
        // setBounds fires componentMoved/componentResized, which call back into reshape; this
        // check ends that loop once the bounds already match.
        if (component.width != newW || component.y != newY || component.height != newH) {
            component.setBounds(newX, newY, newW, newH)
        }
    }

    private fun cellYRangeAt(editor: EditorImpl, y: Int): Pair<Int, Int>? {
        val doc = editor.document
        // Folds and soft wraps make visual lines differ from document lines, so y goes through the
        // visual line to a logical one.
        val visualLine = editor.yToVisualLine(y)
        val logical = editor.visualToLogicalPosition(VisualPosition(visualLine, 0)).line
        val intervals = NotebookCellInfoResolver.intervalsOrNull(doc) ?: return null
        // A line outside every cell returns null, leaving the strip's bounds as they were.
        val interval = intervals.firstOrNull { logical in it.lines } ?: return null
        val startOff = doc.getLineStartOffset(interval.lines.first)
        val endOff = doc.getLineEndOffset(interval.lines.last).coerceAtLeast(startOff)
        val topY = editor.offsetToXY(startOff).y
        // offsetToXY gives the top of the last line, so one line height is added to reach its
        // bottom. Example: top 100, last line at 160, lineHeight 20 gives height 80.
        val bottomY = editor.offsetToXY(endOff).y + editor.lineHeight
        // A cell never yields a strip shorter than one line.
        return topY to (bottomY - topY).coerceAtLeast(editor.lineHeight)
    }
}
