// Stand-in for the IntelliJ Platform: a text field with a "..." button that opens a file chooser.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

open class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
    val textField = JTextField()
    val button = JButton("...")

    init {
        add(textField, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }

    var text: String
        get() = textField.text
        set(value) { textField.text = value }

    fun addBrowseFolderListener(project: Project?, descriptor: FileChooserDescriptor) {
        button.addActionListener {
            // The chooser starts with nothing preselected, unlike IntelliJ, which opens at the
            // field's current path.
            FileChooser.chooseFile(descriptor, project, null)?.let { text = it.path }
        }
    }
}
