// Stand-in for JCEF in the IntelliJ Platform: a browser that keeps the page it was given and shows it in a Swing HTML view.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefPdfPrintCallback
import org.cef.handler.CefLoadHandler
import org.cef.misc.CefPdfPrintSettings
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JEditorPane

class JBCefBrowser : Disposable {
    private val view = JEditorPane("text/html", "").apply {
        isEditable = false
        putClientProperty(JBCefBrowser::class.java, this@JBCefBrowser)
    }
    internal val queries = ConcurrentHashMap<String, JBCefJSQuery>()

    /** The page last given to [loadHTML]; the launcher prints it. */
    @Volatile
    var html: String? = null
        private set

    val component: JComponent
        get() = view

    /** The address of the page loaded last (pages given as HTML get one of their own). */
    @Volatile
    private var url: String? = null
    private val loadHandlers = CopyOnWriteArrayList<CefLoadHandler>()

    /** The load handlers hear the page's main frame load when the view has taken the page. */
    fun loadHTML(html: String) {
        // Scripts in the page never run in this Swing view, unlike the platform's Chromium page,
        // so a page call to a query function happens only through callFromPage.
        this.html = html
        url = "file:///jbcefbrowser/page-${pages.incrementAndGet()}.html"
        val show = {
            view.text = html
            loadHandlers.forEach { it.onLoadEnd(cefBrowser, MainFrame, 200) }
        }
        if (EventQueue.isDispatchThread()) show() else EventQueue.invokeLater(show)
    }

    val cefBrowser: CefBrowser = object : CefBrowser {
        override fun getURL(): String? = this@JBCefBrowser.url

        /** Printed by Debian's chromium, headless, from the page kept. */
        override fun printToPDF(path: String, settings: CefPdfPrintSettings, callback: CefPdfPrintCallback) {
            // Of the print settings only print_background is read, whereas CEF also applies the
            // paper size, margins and other settings given.
            val page = html ?: return callback.onPdfPrintFinished(path, false)
            ChromiumPdf.print(page, path, settings.print_background) { ok -> callback.onPdfPrintFinished(path, ok) }
        }
    }

    val jbCefClient: JBCefClient = JBCefClient()

    inner class JBCefClient internal constructor() {
        fun addLoadHandler(handler: CefLoadHandler, browser: CefBrowser) {
            if (browser === cefBrowser) loadHandlers.add(handler)
        }
    }

    private object MainFrame : CefFrame {
        override fun isMain(): Boolean = true
    }

    class Builder internal constructor() {
        private var createImmediately = false

        /** The stand-in's browser is ready at once either way. */
        fun setCreateImmediately(createImmediately: Boolean): Builder = apply { this.createImmediately = createImmediately }

        fun build(): JBCefBrowser = JBCefBrowser()
    }

    /**
     * What the page does when its script calls `window.<funcName>({request: ...})`: the request reaches the
     * handlers of the JS query of that name. A name with no query is refused.
     */
    fun callFromPage(funcName: String, request: String): JBCefJSQuery.Response? {
        val query = queries[funcName] ?: throw IllegalArgumentException("The page has no function $funcName")
        return query.handle(request)
    }

    override fun dispose() {
        queries.values.toList().forEach { it.dispose() }
        loadHandlers.clear()
        html = null
    }

    companion object {
        private val pages = AtomicInteger()

        @JvmStatic
        fun createBuilder(): Builder = Builder()

        /** The browser shown by [component], for the launcher. */
        @JvmStatic
        fun of(component: JComponent): JBCefBrowser? = component.getClientProperty(JBCefBrowser::class.java) as? JBCefBrowser
    }
}
