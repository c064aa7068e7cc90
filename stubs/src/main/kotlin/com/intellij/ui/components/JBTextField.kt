// Stand-in for the IntelliJ Platform: the host's text field (a plain Swing text field).
package com.intellij.ui.components

import javax.swing.JTextField

open class JBTextField(text: String = "", columns: Int = 0) : JTextField(text, columns) {
    constructor(columns: Int) : this("", columns)
}
