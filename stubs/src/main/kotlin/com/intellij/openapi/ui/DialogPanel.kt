// Stand-in for the IntelliJ Platform: the panel the UI DSL builds, with the validations its cells register.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
    val validationsOnApply: MutableMap<JComponent, MutableList<() -> ValidationInfo?>> = LinkedHashMap()

    /** The problems the registered validations find now. */
    fun validateAll(): List<ValidationInfo> = validationsOnApply.values.flatten().mapNotNull { it() }
}
