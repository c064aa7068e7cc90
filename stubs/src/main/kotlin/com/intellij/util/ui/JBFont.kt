// Stand-in for the IntelliJ Platform: the label font and its heading and small sizes.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

class JBFont private constructor(font: Font) : Font(font) {
    companion object {
        private fun label(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)

        private fun derived(delta: Float, style: Int): JBFont = label().let { JBFont(it.deriveFont(style, it.size2D + delta)) }

        @JvmStatic fun h3(): JBFont = derived(3f, BOLD)

        @JvmStatic fun h4(): JBFont = derived(1f, BOLD)

        @JvmStatic fun small(): JBFont = derived(-2f, PLAIN)
    }
}
