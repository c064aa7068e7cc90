// Stand-in for JCEF in the IntelliJ Platform: a browser that keeps the page it was given and shows it in a Swing HTML view.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import java.awt.EventQueue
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

    fun loadHTML(html: String) {
        this.html = html
        if (EventQueue.isDispatchThread()) view.text = html else EventQueue.invokeLater { view.text = html }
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
        html = null
    }

    companion object {
        /** The browser shown by [component], for the launcher. */
        @JvmStatic
        fun of(component: JComponent): JBCefBrowser? = component.getClientProperty(JBCefBrowser::class.java) as? JBCefBrowser
    }
}
