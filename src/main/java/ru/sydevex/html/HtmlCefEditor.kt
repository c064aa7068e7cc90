package ru.sydevex.html

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/**
 * A JCEF browser showing the model's page. Each query name of the model becomes a page function `name(request)`
 * that hands the request string to the model.
 */
class HtmlCefEditor(private val file: VirtualFile, private val model: HtmlCefEditorModel) : UserDataHolderBase(),
    FileEditor {

    private val browser = JBCefBrowser()

    private val queries: List<Pair<String, JBCefJSQuery>> = model.queryNames.map { name ->
        name to JBCefJSQuery.create(browser).also { query ->
            query.addHandler { request ->
                model.handle(name, request)
                null
            }
        }
    }

    init {
        browser.loadHTML(withQueryFunctions(model.html))
    }

    /**
     * The functions are defined in a script at the end of the page's head, before any of its own scripts run in
     * the body.
     */
    private fun withQueryFunctions(html: String): String {
        if (queries.isEmpty()) return html
        val script = queries.joinToString("\n", "<script>\n", "\n</script>\n") { (name, query) ->
            "window.$name = function (request) { ${query.inject("request")} };"
        }
        val head = html.indexOf("</head>", ignoreCase = true)
        return if (head < 0) script + html else html.substring(0, head) + script + html.substring(head)
    }

    override fun getComponent(): JComponent = browser.component

    override fun getPreferredFocusedComponent(): JComponent = browser.component

    override fun getName(): String = file.presentableName

    override fun getFile(): VirtualFile = file

    override fun isModified(): Boolean = false

    override fun isValid(): Boolean = file.isValid

    override fun setState(state: FileEditorState) = Unit

    override fun addPropertyChangeListener(listener: PropertyChangeListener) = Unit

    override fun removePropertyChangeListener(listener: PropertyChangeListener) = Unit

    override fun dispose() {
        queries.forEach { Disposer.dispose(it.second) }
        Disposer.dispose(browser)
    }
}
