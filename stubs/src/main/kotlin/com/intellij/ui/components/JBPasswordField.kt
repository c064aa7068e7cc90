// Stand-in for the IntelliJ Platform: the host's password field (a plain Swing password field).
package com.intellij.ui.components

import javax.swing.JPasswordField

open class JBPasswordField : JPasswordField()
