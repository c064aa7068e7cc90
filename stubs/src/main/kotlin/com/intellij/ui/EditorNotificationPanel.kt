// Stand-in for the IntelliJ Platform: a banner above an editor, with a text and link-styled actions.
package com.intellij.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.ui.components.ActionLink
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Here the status only shows in toString; the platform panel also takes its colours from it.
 */
open class EditorNotificationPanel(val fileEditor: FileEditor?, val status: Status) : JPanel(FlowLayout(FlowLayout.LEFT)) {
    enum class Status { Info, Success, Warning, Error, Promo }

    private val label = JLabel()
    private val actionLabels = ArrayList<ActionLink>()

    init {
        add(label)
    }

    var text: String
        get() = label.text
        set(value) { label.text = value }

    fun createActionLabel(text: String, handler: Runnable): ActionLink =
        ActionLink(text) { handler.run() }.also {
            actionLabels.add(it)
            add(it)
        }

    override fun toString(): String = "[$status] $text" + actionLabels.joinToString("") { " [${it.text}]" }
}
