/*
 * Shows one LaTeX string in an auto-sizing JCEF panel, rendered by KatexHtml with the global
 * editor scheme's colours and font size, with height kept between 30 and 400.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.ColorUtil
import com.intellij.ide.ui.LafManagerListener
import ru.sydevex.jupyter.output.KatexHtml

class KatexLatexPanel : AutoFitJcefPanel(
    defaultWidth = DEFAULT_WIDTH,
    defaultHeight = DEFAULT_HEIGHT,
    minHeight = MIN_HEIGHT,
    maxHeight = MAX_HEIGHT,
) {
    /**
     * Empty until the first load; the look-and-feel listener skips re-rendering while it is empty.
     */
    @Volatile
    var currentLatex: String = ""
        private set

    init {
        // Re-render with the new editor colours after a look-and-feel change.
        val conn = ApplicationManager.getApplication().messageBus.connect(this)
        conn.subscribe(LafManagerListener.TOPIC, LafManagerListener {
            if (!disposed && currentLatex.isNotEmpty()) {
                load(currentLatex)
            }
        })
    }

    fun load(latex: String) {
        currentLatex = latex
        val scheme = EditorColorsManager.getInstance().globalScheme
        // Colours are read on each call, so reloading the same LaTeX after a theme change picks up
        // the new scheme; a white background becomes "#ffffff".
        val bgColor = "#" + ColorUtil.toHex(scheme.defaultBackground)
        val fgColor = "#" + ColorUtil.toHex(scheme.defaultForeground)
        browser.loadHTML(KatexHtml.wrap(latex, fgColor, bgColor, heightReportJs(), scheme.editorFontSize))
    }

    companion object {
        private const val DEFAULT_WIDTH = 600
        private const val DEFAULT_HEIGHT = 80
        private const val MIN_HEIGHT = 30
        private const val MAX_HEIGHT = 400
    }
}
