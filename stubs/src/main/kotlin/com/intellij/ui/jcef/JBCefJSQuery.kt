// Stand-in for JCEF in the IntelliJ Platform: a page function whose calls reach handlers on the host side.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class JBCefJSQuery private constructor(private val browser: JBCefBrowser, val funcName: String) : Disposable {
    private val handlers = CopyOnWriteArrayList<(String) -> Response?>()

    fun addHandler(handler: (String) -> Response?) {
        handlers += handler
    }

    /** The script that sends the value of the JS expression [queryResult] to the handlers. */
    fun inject(queryResult: String?): String = "window.$funcName({request: '' + ($queryResult)});"

    /** Each handler in the order added; the first answer that is not null is the page's reply. */
    internal fun handle(request: String): Response? {
        var reply: Response? = null
        for (handler in handlers) {
            val answer = handler(request)
            if (reply == null) reply = answer
        }
        return reply
    }

    override fun dispose() {
        handlers.clear()
        browser.queries.remove(funcName)
    }

    class Response(val response: String?)

    companion object {
        private val counter = AtomicInteger()

        @JvmStatic
        fun create(browser: JBCefBrowser): JBCefJSQuery =
            JBCefJSQuery(browser, "cefQuery_${counter.incrementAndGet()}").also { browser.queries[it.funcName] = it }
    }
}
