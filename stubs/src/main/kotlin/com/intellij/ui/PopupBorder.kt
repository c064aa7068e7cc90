// Stand-in for the IntelliJ Platform: the border of popup windows.
package com.intellij.ui

import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.border.Border

interface PopupBorder : Border {
    /**
     * The windowWithShadow argument is ignored in this stub.
     */
    object Factory {
        /** A one-pixel line; [active] picks the darker colour. */
        @JvmStatic
        fun create(active: Boolean, windowWithShadow: Boolean): Border =
            BorderFactory.createLineBorder(if (active) Color.DARK_GRAY else Color.GRAY)
    }
}
