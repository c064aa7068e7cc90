// Stand-in for the IntelliJ Platform: the host's text area (a plain Swing text area).
package com.intellij.ui.components

import javax.swing.JTextArea

open class JBTextArea(text: String? = null) : JTextArea(text)
