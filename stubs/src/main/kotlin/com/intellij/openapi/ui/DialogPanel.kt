// Stand-in for the IntelliJ Platform: the panel the UI DSL builds, with the validations its cells register.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
    val validationsOnApply: MutableMap<JComponent, MutableList<() -> ValidationInfo?>> = LinkedHashMap()

    /** Cells bound to a getter and setter: apply() writes them, reset() reads them again. */
    class Binding(val isModified: () -> Boolean, val apply: () -> Unit, val reset: () -> Unit)

    val bindings: MutableList<Binding> = ArrayList()

    fun isModified(): Boolean = bindings.any { it.isModified() }

    fun apply() = bindings.forEach { it.apply() }

    fun reset() = bindings.forEach { it.reset() }

    /** The problems the registered validations find now. */
    fun validateAll(): List<ValidationInfo> = validationsOnApply.values.flatten().mapNotNull { it() }
}
