// Stand-in for the IntelliJ Platform: the host's combo box (a plain Swing combo box).
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
    constructor(items: Array<E>) : this(DefaultComboBoxModel(items))

    constructor() : this(DefaultComboBoxModel<E>())
}
