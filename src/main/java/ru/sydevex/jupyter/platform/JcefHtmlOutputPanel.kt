package ru.sydevex.jupyter.platform

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ColorUtil
import com.intellij.openapi.editor.colors.EditorColorsManager

/**
 * A JCEF browser that renders a notebook output's HTML, sized to the content and embedded inline.
 */
class JcefHtmlOutputPanel : AutoFitJcefPanel(DEFAULT_WIDTH, DEFAULT_HEIGHT, MIN_HEIGHT, MAX_HEIGHT) {

    /** HTML currently displayed, so the factory can detect SAME vs COMPATIBLE. */
    @Volatile
    var currentHtml: String = ""
        private set

    init {
        // Re-render when the IDE theme changes so the generated CSS follows the editor colors.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LafManagerListener.TOPIC, LafManagerListener {
                // This skips panels already disposed and panels that have loaded nothing yet.
                // Reloading reruns wrap, which rereads the current scheme colors.
                if (!disposed && currentHtml.isNotEmpty()) load(currentHtml)
            })
    }

    fun load(html: String) {
        // This stores the raw fragment, not the wrapped document, so match can compare it with
        // freshly extracted HTML. It is set before loading, so match sees the new value even while
        // the browser is still rendering.
        currentHtml = html
        browser.loadHTML(wrap(html))
    }

    /** Wrap fragment output in a themed HTML document whose script reports the content height. */
    private fun wrap(html: String): String {
        // This script is inlined into the page. Exceptions it throws are caught there, so a
        // failing height report never breaks the page.
        val report = heightReportJs()
        val scheme = EditorColorsManager.getInstance().globalScheme
        val bg = "#" + ColorUtil.toHex(scheme.defaultBackground)
        val fg = "#" + ColorUtil.toHex(scheme.defaultForeground)
        // The palette is chosen from the editor scheme's background, not the IDE look and feel. A
        // dark editor scheme under a light theme still gets the dark palette.
        val dark = ColorUtil.isDark(scheme.defaultBackground)
        // Theme-aware neutrals so the table reads as part of the editor, not a white box.
        val grid = if (dark) "#393b40" else "#ebecf0"     // row dividers — faint
        val headBg = if (dark) "#3c3f41" else "#f3f4f6"   // header fill
        val headBorder = if (dark) "#4e5157" else "#c9ccd6"
        val muted = if (dark) "#9da0a8" else "#8a8d96"    // index / secondary text
        val hover = if (dark) "rgba(255,255,255,0.06)" else "rgba(0,0,0,0.045)"
        val border = if (dark) "#5a5a5a" else "#cccccc"   // generic-table borders
        // The height is reported on 'load' and again 120 ms later, so content that settles after
        // load is also measured. Both calls can run, so a report may happen twice.
        return """
            <!doctype html><html><head><meta charset="utf-8">
            <style>html,body{margin:0;padding:6px;background:$bg;color:$fg;
              font-family:-apple-system,Segoe UI,sans-serif;font-size:13px;}
              /* pandas DataFrame — clean spreadsheet look, close to JetBrains' table viewer */
              table.dataframe{border-collapse:collapse;border:none;margin:0;}
              table.dataframe th,table.dataframe td{
                border:none;border-bottom:1px solid $grid;padding:3px 14px;
                text-align:right;white-space:nowrap;line-height:1.5;}
              table.dataframe thead th{
                position:sticky;top:0;background:$headBg;color:$fg;font-weight:600;
                border-bottom:1px solid $headBorder;}
              table.dataframe tbody th{color:$muted;font-weight:600;}
              table.dataframe tbody tr:last-child th,
              table.dataframe tbody tr:last-child td{border-bottom:none;}
              table.dataframe tbody tr:hover{background:$hover;}
              /* generic (non-DataFrame) HTML tables keep a light 1px grid */
              table:not(.dataframe){border-collapse:collapse;}
              table:not(.dataframe) th,table:not(.dataframe) td{padding:2px 6px;border:1px solid $border;}</style>
            </head><body>$html
            <script>
              function __oideReport(){ try { $report } catch(e){} }
              window.addEventListener('load', __oideReport);
              setTimeout(__oideReport, 120);
            </script>
            </body></html>
        """.trimIndent()
    }

    companion object {
        private const val DEFAULT_WIDTH = 600
        private const val DEFAULT_HEIGHT = 200
        private const val MIN_HEIGHT = 40
        private const val MAX_HEIGHT = 600
    }
}
