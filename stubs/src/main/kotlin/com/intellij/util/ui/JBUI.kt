// Stand-in for the IntelliJ Platform: scaled insets, borders and fonts for Swing components.
package com.intellij.util.ui

import com.intellij.ui.scale.JBUIScale
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
    @JvmStatic fun scale(i: Int): Int = JBUIScale.scale(i)

    @JvmStatic fun emptyInsets(): Insets = Insets(0, 0, 0, 0)

    @JvmStatic fun insets(all: Int): Insets = scale(all).let { Insets(it, it, it, it) }

    @JvmStatic fun scaleFontSize(fontSize: Float): Int = Math.round(JBUIScale.scale(fontSize))

    /**
     * This stub returns a size scaled once at this call, while the platform's JBDimension can
     * re-scale itself when the UI scale changes.
     */
    @JvmStatic fun size(width: Int, height: Int): JBDimension = JBDimension(scale(width), scale(height))

    object CurrentTheme {
        object Label {
            @JvmStatic fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
        }
    }

    object Borders {
        @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border =
            BorderFactory.createEmptyBorder(scale(top), scale(left), scale(bottom), scale(right))

        @JvmStatic fun empty(all: Int): Border = empty(all, all, all, all)

        @JvmStatic fun empty(): Border = empty(0)

        @JvmStatic fun emptyTop(top: Int): Border = empty(top, 0, 0, 0)

        @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = empty(vertical, horizontal, vertical, horizontal)

        @JvmStatic fun emptyLeft(left: Int): Border = empty(0, left, 0, 0)

        @JvmStatic fun emptyRight(right: Int): Border = empty(0, 0, 0, right)

        @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
            BorderFactory.createMatteBorder(scale(top), scale(left), scale(bottom), scale(right), color)

        @JvmStatic fun compound(outside: Border, inside: Border): Border = BorderFactory.createCompoundBorder(outside, inside)
    }

    object Fonts {
        /** The label font, two points smaller. */
        @JvmStatic
        fun smallFont(): Font {
            val base = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
            return base.deriveFont(base.size2D - 2f)
        }
    }
}

/** A size already scaled for the screen. */
class JBDimension(width: Int, height: Int) : Dimension(width, height)
