package ru.sydevex.html

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * What a JCEF editor tab shows, and the JS queries its page may send. Each query name becomes a page function
 * `name(request)`; the request string picks the handler added for it.
 */
abstract class CefEditorModel {

    var project: Project? = null

    private val handlers = LinkedHashMap<String, MutableMap<String, (JsQueryRequest) -> Unit>>()

    val queryNames: Set<String>
        get() = handlers.keys

    fun addJsQuery(queryName: String, request: String, handler: (JsQueryRequest) -> Unit) {
        handlers.getOrPut(queryName) { LinkedHashMap() }[request] = handler
    }

    /**
     * Called on the browser's thread. A request no handler was added for is logged and dropped.
     */
    fun handle(queryName: String, request: String) {
        val handler = handlers[queryName]?.get(request)
        if (handler == null) {
            LOG.warn("No handler for the $queryName request $request")
            return
        }
        handler(JsQueryRequest(queryName, request))
    }

    companion object {
        private val LOG = Logger.getInstance(CefEditorModel::class.java)
    }
}
