package ru.sydevex.jupyter.platform

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JPanel

/**
 * Shared base for JCEF panels that render HTML and auto-size to their content height.
 *
 * The HTML reports `document.body.scrollHeight` back through a [JBCefJSQuery]. This base owns the
 * wiring and the shared lifecycle (a [JBCefBrowser] in CENTER + a query for the height + scroll forwarding to the
 * notebook editor + disposal), so a subclass supplies only how the content gets *into* the page and how to shape
 * the html→panel height via [heightForContent].
 */
abstract class AutoFitJcefPanel(
    defaultWidth: Int,
    defaultHeight: Int,
    private val minHeight: Int,
    private val maxHeight: Int,
) : JPanel(BorderLayout()), Disposable {
    protected val browser: JBCefBrowser = JBCefBrowser()
    protected val heightQuery: JBCefJSQuery = JBCefJSQuery.create(browser)
    /**
     * Volatile because it is set in dispose() and read in callbacks queued by the height query.
     */
    @Volatile protected var disposed: Boolean = false
        private set

    init {
        add(browser.component, BorderLayout.CENTER)
        // Forward mouse-wheel scrolling over the browser to the notebook editor.
        JcefScroll.forwardWheelToEditor(browser.component, this)
        preferredSize = Dimension(defaultWidth, defaultHeight)
        // The handler may be called off the EDT, so reportHeight moves Swing work onto it with
        // invokeLater.
        heightQuery.addHandler { reportHeight(it) }
    }

    /** The JS snippet that reports the page height back through [heightQuery]. */
    protected fun heightReportJs(): String = heightQuery.inject("String(Math.ceil(document.body.scrollHeight))")

    /** Page [px] (`scrollHeight`) → panel height, before clamping to [min, max]. */
    protected open fun heightForContent(px: Int): Int = px

    override fun dispose() {
        // Guard against double-dispose: a later explicit dispose() must be a no-op, not a re-dispose of a disposed browser.
        if (disposed) return
        disposed = true
        // The query is disposed before the browser it was created from.
        Disposer.dispose(heightQuery)
        Disposer.dispose(browser)
    }

    private fun reportHeight(value: String): JBCefJSQuery.Response? {
        // Ignore replies that aren't an integer.
        value.toIntOrNull()?.let { px ->
            ApplicationManager.getApplication().invokeLater {
                // A height report can arrive after dispose, so check again on the EDT.
                if (disposed) return@invokeLater
                // Subclass shaping, then clamping; e.g. px 1200 with min 40 and max 600 gives 600.
                val h = heightForContent(px).coerceIn(minHeight, maxHeight)
                // Keep the width, take the reported height, and relayout this panel and its parent.
                preferredSize = Dimension(preferredSize.width, h)
                revalidate()
                parent?.revalidate()
                parent?.repaint()
            }
        }
        // Null sends no reply to the page.
        return null
    }
}
