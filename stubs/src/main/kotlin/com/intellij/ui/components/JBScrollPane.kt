// Stand-in for the IntelliJ Platform: the host's scroll pane (a plain Swing scroll pane).
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component? = null) : JScrollPane(view) {
    constructor(view: Component?, vsbPolicy: Int, hsbPolicy: Int) : this(view) {
        verticalScrollBarPolicy = vsbPolicy
        horizontalScrollBarPolicy = hsbPolicy
    }

    companion object {
        const val VERTICAL_SCROLLBAR_AS_NEEDED: Int = javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        const val HORIZONTAL_SCROLLBAR_NEVER: Int = javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }
}
