// Stand-in for the IntelliJ Platform: builds the validation result of a UI DSL cell.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

class ValidationInfoBuilder(val component: JComponent) {
    fun error(message: String): ValidationInfo = ValidationInfo(message, component)
}
