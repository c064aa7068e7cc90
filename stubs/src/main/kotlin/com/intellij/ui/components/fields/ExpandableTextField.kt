// Stand-in for the IntelliJ Platform: a one-line text field that can be expanded for long text (here a plain field).
package com.intellij.ui.components.fields

import javax.swing.JTextField

/**
 * No expand button here, unlike the platform's field, which can open its text in a larger editor.
 */
open class ExpandableTextField : JTextField()
