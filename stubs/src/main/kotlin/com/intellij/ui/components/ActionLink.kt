// Stand-in for the IntelliJ Platform: a link-styled button that runs an action when clicked.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Cursor
import java.awt.event.ActionEvent
import javax.swing.JButton

open class ActionLink(text: String = "", perform: (ActionEvent) -> Unit = {}) : JButton(text) {
    init {
        isBorderPainted = false
        isContentAreaFilled = false
        // A fixed colour here, where the platform takes the link colour from the current theme.
        foreground = Color(0x2470B3)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { perform(it) }
    }
}
