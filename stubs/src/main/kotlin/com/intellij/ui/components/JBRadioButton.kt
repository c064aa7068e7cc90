// Stand-in for the IntelliJ Platform: the host's radio button (a plain Swing one).
package com.intellij.ui.components

import javax.swing.JRadioButton

open class JBRadioButton(text: String = "") : JRadioButton(text)
