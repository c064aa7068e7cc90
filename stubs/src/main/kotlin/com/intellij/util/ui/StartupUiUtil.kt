// Stand-in for the IntelliJ Platform: facts about the look and feel the UI runs with.
package com.intellij.util.ui

import javax.swing.UIManager

object StartupUiUtil {
    /** The theme is dark when its panel background is. */
    @JvmStatic
    fun isDarkTheme(): Boolean {
        val bg = UIManager.getColor("Panel.background") ?: return false
        return (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 < 128
    }
}
