// Stand-in for the IntelliJ Platform: typed Swing client properties.
package com.intellij.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

object ClientProperty {
    @JvmStatic
    fun <T> put(component: JComponent, key: Key<T>, value: T?) {
        component.putClientProperty(key, value)
    }
}
