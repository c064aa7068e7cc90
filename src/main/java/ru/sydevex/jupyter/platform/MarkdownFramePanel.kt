package ru.sydevex.jupyter.platform

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Frames a markdown cell's preview: a chevron on the left collapses or expands it ([onToggle] on click), and the
 * active-cell frame is drawn around it while [isSelected] holds.
 */
internal class MarkdownFramePanel(
    inner: JComponent,
    collapsed: Boolean,
    private val editor: EditorImpl,
    private val isSelected: () -> Boolean,
    onToggle: () -> Unit,
) : JPanel(BorderLayout()) {

    init {
        isOpaque = true
        background = NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor()
        val chevron = JBLabel(if (collapsed) "\u25B8" else "\u25BE").apply {
            foreground = NotebookColors.execPromptFg
            verticalAlignment = SwingConstants.TOP
            border = JBUI.Borders.empty(6, 4, 0, 6)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = if (collapsed) "Expand" else "Collapse"
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // A click can still arrive after the editor closed.
                    if (!editor.isDisposed) onToggle()
                }
            })
        }
        add(chevron, BorderLayout.WEST)
        add(inner, BorderLayout.CENTER)
    }

    /** The frame is painted over the children, so a browser view inside does not cover it. */
    override fun paintChildren(g: Graphics) {
        super.paintChildren(g)
        if (!isSelected()) return
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = ActiveCellFrame.color
            g2.stroke = ActiveCellFrame.stroke()
            val left = ActiveCellFrame.leftX()
            g2.drawRect(left, 0, (width - 1 - left).coerceAtLeast(0), (height - 1).coerceAtLeast(0))
        } finally {
            g2.dispose()
        }
    }
}
