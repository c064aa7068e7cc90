/*
 * Lays out children in a centered flow and paints a rounded rectangle behind them, with an
 * optional fill and a divider-coloured outline.
 */
package ru.sydevex.jupyter.platform

import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

/**
 * Rounded-rect container with an optional fill and a subtle-divider outline
 * (10px arc).
 */
class RoundedGroup(private val fillColor: Color? = null) :
  JPanel(FlowLayout(FlowLayout.CENTER, JBUI.scale(2), JBUI.scale(2))) {

  init {
    // Non-opaque, so the superclass paints no background over the rounded shape and the corners
    // show the parent.
    isOpaque = false
    border = JBUI.Borders.empty(2, 4)
  }

  override fun paintComponent(g: Graphics) {
    // A copy, disposed in finally, keeps antialiasing and colour changes off the caller's
    // Graphics.
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      val radius = JBUI.scale(10)
      if (fillColor != null) {
        g2.color = fillColor
        // Minus one keeps the outline's right and bottom edges inside the component.
        g2.fillRoundRect(0, 0, width - 1, height - 1, radius, radius)
      }
      g2.color = NotebookColors.subtleDivider
      g2.drawRoundRect(0, 0, width - 1, height - 1, radius, radius)
    } finally {
      g2.dispose()
    }
    super.paintComponent(g)
  }
}
