// Stand-in for the IntelliJ Platform: something that shows styled text fragments with an icon (a tree row).
package com.intellij.ui

import javax.swing.Icon

interface ColoredTextContainer {
    fun append(fragment: String, attributes: SimpleTextAttributes)

    fun setIcon(icon: Icon?)
}
