// Stand-in for the IntelliJ Platform: named theme colours.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager

object NamedColorUtil {
    @JvmStatic
    fun getInactiveTextColor(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
}
