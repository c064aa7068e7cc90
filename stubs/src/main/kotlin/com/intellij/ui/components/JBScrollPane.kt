// Stand-in for the IntelliJ Platform: the host's scroll pane (a plain Swing scroll pane).
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component? = null) : JScrollPane(view)
