// Stand-in for the IntelliJ Platform: a colour with a light and a dark value, picked by the current look and feel.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(private val regular: Color, private val dark: Color) : Color(regular.rgb, true) {
    constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

    private fun current(): Color = if (isBright()) regular else dark

    override fun getRed(): Int = current().red
    override fun getGreen(): Int = current().green
    override fun getBlue(): Int = current().blue
    override fun getAlpha(): Int = current().alpha
    override fun getRGB(): Int = current().rgb

    companion object {
        @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color(0x808080))
        @JvmField val WHITE: JBColor = JBColor(Color.WHITE, Color(0x3C3F41))
        @JvmField val GREEN: JBColor = JBColor(Color(0x008000), Color(0x5FB760))
        @JvmField val RED: JBColor = JBColor(Color.RED, Color(0xFF6464))

        /** Light unless the look and feel's panel background is dark. */
        @JvmStatic
        fun isBright(): Boolean {
            // Brightness is judged here from Panel.background; the IntelliJ Platform asks its look
            // and feel whether it is dark.
            val bg = UIManager.getColor("Panel.background") ?: return true
            return (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 >= 128
        }

        /** The look and feel's text colour. */
        @JvmStatic
        fun foreground(): JBColor = lazy { UIManager.getColor("Label.foreground") ?: Color.BLACK }

        /** A colour computed again each time it is used. */
        @JvmStatic
        fun lazy(supplier: () -> Color): JBColor = object : JBColor(Color.BLACK, Color.BLACK) {
            override fun getRed(): Int = supplier().red
            override fun getGreen(): Int = supplier().green
            override fun getBlue(): Int = supplier().blue
            override fun getAlpha(): Int = supplier().alpha
            override fun getRGB(): Int = supplier().rgb
        }
    }
}
