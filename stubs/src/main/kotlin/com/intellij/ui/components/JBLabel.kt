// Stand-in for the IntelliJ Platform: the host's label (a plain Swing label).
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel

open class JBLabel(text: String = "") : JLabel(text) {
    constructor(icon: Icon) : this("") {
        setIcon(icon)
    }

    constructor(text: String, icon: Icon?, horizontalAlignment: Int) : this(text) {
        setIcon(icon)
        setHorizontalAlignment(horizontalAlignment)
    }
}
