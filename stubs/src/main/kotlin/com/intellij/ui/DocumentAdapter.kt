// Stand-in for the IntelliJ Platform: a Swing document listener that hears every kind of change as one.
package com.intellij.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(e: DocumentEvent)

    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}
