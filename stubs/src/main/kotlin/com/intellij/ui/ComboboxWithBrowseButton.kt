// Stand-in for the IntelliJ Platform: a combo box with a "..." button beside it.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel

open class ComboboxWithBrowseButton(val comboBox: JComboBox<*>) : JPanel(BorderLayout()) {
    val button = JButton("...")

    init {
        add(comboBox, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }

    /** Called when the "..." button is pressed. */
    fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}
