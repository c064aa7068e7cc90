package ru.sydevex.jupyter.platform

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.util.concurrency.AppExecutorUtil
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.misc.CefPdfPrintSettings
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Renders a self-contained notebook HTML document to PDF by loading it into a
 * JCEF browser and calling the browser's native PDF print.
 *
 * Printing goes through the underlying CEF browser: `browser.cefBrowser.printToPDF(...)`
 * prints the rendered DOM straight to a PDF on disk.
 */
object NotebookPdfExporter {

  private val LOG = Logger.getInstance(NotebookPdfExporter::class.java)

  /** Bound on how long we wait for the browser to finish loading and printing. */
  private const val LOAD_TIMEOUT_SEC = 45L

  /** Is JCEF available in this runtime? */
  fun isSupported(): Boolean {
    // Any Throwable, including a class-loading error, is reported as "not supported" instead of
    // being thrown.
    return try {
      JBCefApp.isSupported()
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Loads [html] into a fresh browser, waits for it to finish loading,
   * then prints it to [outPath] via the browser's native PDF print and reports
   * success. [parent] owns the browser's lifetime (it is disposed on completion,
   * timeout, or if [parent] itself is disposed).
   *
   * [onDone] is delivered via `invokeLater`, exactly once.
   */
  fun export(html: String, outPath: String, parent: Disposable, onDone: (Boolean) -> Unit) {
    val browser = JBCefBrowser.createBuilder()
      .setCreateImmediately(true)
      .build()
    // If parent is disposed first, the browser goes with it, and nothing calls finish until the
    // timeout fires.
    Disposer.register(parent, browser)

    val finished = AtomicBoolean(false)
    val timeout = AtomicReference<ScheduledFuture<*>?>(null)

    fun finish(ok: Boolean) {
      // The print callback, the timeout and a thrown print error can each call finish, possibly on
      // different threads; only the first one gets through, so onDone fires exactly once.
      if (!finished.compareAndSet(false, true)) return
      timeout.get()?.cancel(false)
      ApplicationManager.getApplication().invokeLater {
        // A failure while disposing the browser must not stop onDone from being delivered.
        runCatching { Disposer.dispose(browser) }
        onDone(ok)
      }
    }

    browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
      override fun onLoadEnd(b: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
        // Only a main-frame load on a known browser starts printing; subframe loads are ignored.
        if (frame == null || !frame.isMain || b == null) return
        // Ignore loads of "about:" documents; only react to the real HTML frame.
        val url = b.url
        if (url == null || url == "about:blank" || url.startsWith("about:")) return
        val settings = CefPdfPrintSettings().apply { print_background = true }
        try {
          // printToPDF is on the underlying CefBrowser, not the Java wrapper.
          // The callback receives (path, success).
          browser.cefBrowser.printToPDF(outPath, settings) { _, ok -> finish(ok) }
        } catch (t: Throwable) {
          LOG.warn("printToPDF failed for $outPath: ${t.message}", t)
          finish(false)
        }
      }
    }, browser.cefBrowser)

    // The timeout is armed before loadHTML, so a load that never fires onLoadEnd, or a print that
    // never calls back, still ends with finish(false) after 45 seconds.
    timeout.set(
      AppExecutorUtil.getAppScheduledExecutorService().schedule(
        { finish(false) }, LOAD_TIMEOUT_SEC, TimeUnit.SECONDS
      )
    )
    browser.loadHTML(html)
  }
}
