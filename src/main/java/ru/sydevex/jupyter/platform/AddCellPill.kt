/*
 * Builds the add-cell pill: a RoundedGroup, with an optional fill colour, holding a "Code" label
 * and a "Markdown" label that act as buttons. A click on either label calls onInsert with the
 * matching NotebookCellKind. Hover feedback is handled per label by its own mouse listener.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingConstants

/**
 * The "Code / Markdown" add-cell pill. No toggle: the user picks the kind explicitly. Stateless; the
 * caller supplies the insert callback.
 */
object AddCellPill {

    fun build(fillColor: Color? = null, onInsert: (NotebookCellKind) -> Unit): JComponent {
        val pill = RoundedGroup(fillColor)
        // Group the two buttons in one pill.
        pill.add(cellButton("Code", JupyterCoreIcons.CodeCell) { onInsert(NotebookCellKind.CODE) })
        pill.add(cellButton("Markdown", JupyterCoreIcons.MarkdownCell) {
            onInsert(NotebookCellKind.MARKDOWN)
        })
        return pill
    }

    /**
     * A JBLabel with a hand cursor stands in for a button. Entering it makes it opaque over the
     * code-cell background, and leaving it makes it transparent again.
     */
    private fun cellButton(text: String, icon: Icon, onClick: () -> Unit): JComponent {
        val b = JBLabel(text, icon, SwingConstants.LEFT).apply {
            iconTextGap = JBUI.scale(4)
            border = JBUI.Borders.empty(3, 8)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
        b.addMouseListener(object : MouseAdapter() {
            // AWT reports a click only for a press and release without a drag in between.
            override fun mouseClicked(e: MouseEvent) = onClick()
            override fun mouseEntered(e: MouseEvent) {
                b.isOpaque = true
                b.background = NotebookColors.codeCellBackground
                b.repaint()
            }

            override fun mouseExited(e: MouseEvent) {
                b.isOpaque = false
                b.repaint()
            }
        })
        return b
    }
}
