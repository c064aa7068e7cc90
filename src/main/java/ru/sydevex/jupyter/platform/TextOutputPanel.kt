package ru.sydevex.jupyter.platform

import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Multi-line read-only text output. Uses `JTextArea` with line
 * wrap so long lines flow to the editor width while preserving
 * Jupyter-style newlines. The preferred height is capped at
 * [MAX_HEIGHT] (scaled); taller content scrolls.
 */
class TextOutputPanel : JPanel(BorderLayout()) {

    private val area = JTextArea().apply {
        isEditable = false
        lineWrap = true
        // Wraps at any character, so long tokens without spaces still break; horizontal scrolling
        // is disabled below.
        wrapStyleWord = false
        font = Font(Font.MONOSPACED, Font.PLAIN, JBUI.scaleFontSize(12f))
        border = JBUI.Borders.empty(4, 8)
        // Non-opaque here and on the scroll pane and viewport so the editor background shows
        // through.
        isOpaque = false
    }

    private val scroll = JBScrollPane(area,
        JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER).apply {
        border = JBUI.Borders.empty()
        isOpaque = false
        viewport.isOpaque = false
    }

    init {
        isOpaque = false
        add(scroll, BorderLayout.CENTER)
    }

    /** Current rendered text — factory looks this up to decide
     *  Match.SAME vs Match.COMPATIBLE. */
    var text: String
        get() = area.text
        set(value) { area.text = value }

    /** Sets the foreground color of the text, e.g. to switch between
     *  regular and stderr tint without re-instantiating the panel. */
    fun setTextColor(color: Color) {
        area.foreground = color
    }

    override fun getPreferredSize(): Dimension {
        val pref = super.getPreferredSize()
        // The cap is scaled with the IDE: at 200% scaling, 360 becomes 720 px. Width is left as
        // preferred.
        val cap = JBUI.scale(MAX_HEIGHT)
        return if (pref.height > cap) Dimension(pref.width, cap) else pref
    }

    private companion object {
        const val MAX_HEIGHT = 360
    }
}
