// Stand-in for the IntelliJ Platform: a condition on the UI state that tells its listeners when it may have changed.
package com.intellij.ui.layout

abstract class ComponentPredicate : () -> Boolean {
    abstract fun addListener(listener: (Boolean) -> Unit)
}
