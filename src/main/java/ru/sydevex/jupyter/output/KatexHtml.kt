/*
 * Builds self-contained HTML pages that render LaTeX or markdown with KaTeX inlined from classpath
 * resources, so the pages need no network access. The stylesheet and both scripts are read once on
 * first use and shared by both wrap methods. Each page runs caller-supplied JavaScript to report
 * its height several times as layout settles.
 */
package ru.sydevex.jupyter.output

import kotlin.text.Charsets

object KatexHtml {

    /**
     * The lazy delegates defer reading until the first wrap call, so a missing resource only
     * throws there, via readResource.
     */
    private val css: String by lazy { readResource("/katex/katex.css") }

    private val katexJs: String by lazy { readResource("/katex/katex.min.js") }

    private val autoRenderJs: String by lazy { readResource("/katex/auto-render.min.js") }

    /**
     * The fg, bg and fontPx values are inserted as-is into CSS, so they must already be valid CSS
     * values.
     */
    fun wrap(
        latex: String,
        fg: String,
        bg: String,
        heightReportJs: String = "",
        fontPx: Int = 13
    ): String {
        // The div's textContent decodes these entities again, so the script receives the original
        // LaTeX text.
        val html = escapeHtml(latex)
        // If the text contains $, \[ or \( the auto-render extension renders only the delimited
        // parts; otherwise the whole text is rendered as one display formula. The height script is
        // called after rendering, on load, when fonts are ready and at 120 and 400 ms, because
        // each of these can change the rendered height.
        return """
            <!doctype html><html><head><meta charset="utf-8">
            <style>$css</style>
            <style>
              html,body{margin:0;padding:8px;background:$bg;color:$fg;
                font-family:-apple-system,Segoe UI,sans-serif;font-size:${fontPx}px;}
              #oide-math{font-size:1.05em;line-height:1.2;overflow-x:auto;}
              .katex{color:$fg;}
            </style>
            </head><body>
            <div id="oide-math">$html</div>
            <script>$katexJs</script>
            <script>$autoRenderJs</script>
            <script>
              function __oideRender(){
                try {
                  var el = document.getElementById('oide-math');
                  var raw = el.textContent;
                  var hasDelim = raw.indexOf('$') >= 0 || raw.indexOf('\\[') >= 0 || raw.indexOf('\\(') >= 0;
                  if (hasDelim && window.renderMathInElement) {
                    renderMathInElement(el, { delimiters: [
                      {left:'$$', right:'$$', display:true},
                      {left:'$',  right:'$',  display:false},
                      {left:'\\[', right:'\\]', display:true},
                      {left:'\\(', right:'\\)', display:false}
                    ], throwOnError:false });
                  } else if (window.katex) {
                    katex.render(raw, el, { displayMode:true, throwOnError:false });
                  }
                } catch(e){}
              }
              function __oideReport(){ try { $heightReportJs } catch(e){} }
              function __oideAll(){ __oideRender(); __oideReport(); }
              if (document.readyState !== 'loading') __oideAll();
              else window.addEventListener('DOMContentLoaded', __oideAll);
              window.addEventListener('load', __oideReport);
              if (document.fonts && document.fonts.ready) document.fonts.ready.then(__oideReport);
              setTimeout(__oideReport, 120);
              setTimeout(__oideReport, 400);
            </script>
            </body></html>
        """.trimIndent()
    }

    /**
     * The bodyHtml value is inserted without escaping, so it must already be HTML. Math is
     * rendered across the whole body, then setupScript runs at most once, guarded by the flag, and
     * the report script runs after it so that the reported height includes any changes made by
     * setup.
     */
    fun wrapMarkdown(
        bodyHtml: String,
        extraCss: String,
        fg: String,
        bg: String,
        reportScript: String,
        setupScript: String = ""
    ): String = """
            <!doctype html><html><head><meta charset="utf-8">
            <style>$css</style>
            <style>
              html,body{margin:0;padding:8px;background:$bg;color:$fg;
                font-family:-apple-system,Segoe UI,sans-serif;
                /* The inlay auto-sizes to content height, so the browser must never show its own
                   vertical scrollbar (nested scroll). Wide content may still scroll horizontally. */
                overflow-y:hidden;overflow-x:auto;}
              .katex{color:$fg;}
              $extraCss
            </style>
            </head><body>$bodyHtml</body>
            <script>$katexJs</script>
            <script>$autoRenderJs</script>
            <script>
              var __oideSetupDone=false;
              function __oideReport(){ try { $reportScript } catch(e){} }
              function __oideSetup(){ if(__oideSetupDone) return; __oideSetupDone=true; try { $setupScript } catch(e){} }
              function __oideRenderMd(){
                try {
                  if (window.renderMathInElement) {
                    renderMathInElement(document.body, { delimiters: [
                      {left:'$$', right:'$$', display:true},
                      {left:'$',  right:'$',  display:false},
                      {left:'\\[', right:'\\]', display:true},
                      {left:'\\(', right:'\\)', display:false}
                    ], throwOnError:false });
                  }
                } catch(e){}
                __oideSetup();
                __oideReport();
              }
              if (document.readyState !== 'loading') __oideRenderMd();
              else window.addEventListener('DOMContentLoaded', __oideRenderMd);
              window.addEventListener('load', __oideReport);
              if (document.fonts && document.fonts.ready) document.fonts.ready.then(__oideReport);
              setTimeout(__oideReport, 120);
              setTimeout(__oideReport, 400);
            </script>
            </html>
        """.trimIndent()

    /**
     * The & is replaced first so the ampersands added by later replacements are not escaped again.
     * For example, "a<b" becomes "a&lt;b" rather than "a&amp;lt;b".
     */
    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * The leading slash makes the path absolute on the classpath. A missing resource raises
     * IllegalStateException.
     */
    private fun readResource(path: String): String {
        val stream = KatexHtml::class.java.getResourceAsStream(path)
            ?: error("Bundled KaTeX resource not found on classpath: $path")
        // The use call closes the stream even if reading fails.
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
