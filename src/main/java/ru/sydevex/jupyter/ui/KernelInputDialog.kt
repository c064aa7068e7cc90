/*
 * Shows a modal prompt for kernel stdin and returns what the user typed. The `password` flag is
 * fixed at construction and decides both which field is built and how `enteredValue` reads it
 * back.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Dialog for kernel stdin input (input(), getpass).
 * Shows the prompt and a text field or password field.
 */
class KernelInputDialog(
    project: Project?,
    private val prompt: String,
    private val password: Boolean,
) : DialogWrapper(project) {

    private val inputField: JComponent = if (password) JBPasswordField() else JBTextField(40)

    init {
        title = "Kernel Input"
        // `init()` builds the UI through `createCenterPanel`, so `inputField`, declared above this
        // block, is already initialized when it is used.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout(0, 6))
        // A blank prompt is replaced with a default label, "Password:" or "input():".
        panel.add(JBLabel(prompt.ifBlank { if (password) "Password:" else "input():" }), BorderLayout.NORTH)
        panel.add(inputField, BorderLayout.CENTER)
        return panel
    }

    /**
     * Keyboard focus opens on the input field, so the user can type right away.
     */
    override fun getPreferredFocusedComponent(): JComponent = inputField

    /** Returns the entered value. */
    fun enteredValue(): String =
        if (password) String((inputField as JBPasswordField).password) else (inputField as JBTextField).text
}
