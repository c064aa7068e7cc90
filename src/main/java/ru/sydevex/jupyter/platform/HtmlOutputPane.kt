/*
 * Shows an HTML output in a read-only pane using `UntrustedHtmlKit` and the global editor scheme
 * colors. After a look-and-feel change it reapplies those colors and re-renders the last HTML,
 * which `setHtml` keeps in `currentHtml`.
 */
package ru.sydevex.jupyter.platform

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.util.ui.JBUI
import javax.swing.JEditorPane

/** Read-only pane for HTML outputs, rendered with [UntrustedHtmlKit] in the editor scheme colors. */
class HtmlOutputPane : JEditorPane("text/html", ""), Disposable {

    /**
     * Holds the last HTML given to `setHtml`, and stays empty until that is called.
     */
    var currentHtml: String = ""
        private set

    init {
        editorKit = UntrustedHtmlKit.create()
        isEditable = false
        border = JBUI.Borders.empty(4, 8)
        // Makes the HTML's default text use the component's own font and foreground.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        applyThemeColors()

        // The connection is owned by this pane, so it closes when the pane is disposed.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LafManagerListener.TOPIC, LafManagerListener {
                applyThemeColors()
                // Setting the same text again re-renders it with the new colors. This is skipped
                // while nothing has been set yet.
                if (currentHtml.isNotEmpty()) {
                    text = currentHtml
                }
            })
    }

    fun setHtml(html: String) {
        currentHtml = html
        text = html
    }

    private fun applyThemeColors() {
        val scheme = EditorColorsManager.getInstance().globalScheme
        foreground = scheme.defaultForeground
        background = scheme.defaultBackground
    }

    override fun dispose() {
        // The message bus connection is tied to this disposable.
    }
}
