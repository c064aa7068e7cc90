// Stand-in for the IntelliJ Platform: colour helpers.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
    /** `rrggbb`, lower case, without `#`. */
    @JvmStatic
    fun toHex(c: Color): String = "%02x%02x%02x".format(c.red, c.green, c.blue)

    @JvmStatic
    fun isDark(c: Color): Boolean = (c.red * 299 + c.green * 587 + c.blue * 114) / 1000 < 128
}
