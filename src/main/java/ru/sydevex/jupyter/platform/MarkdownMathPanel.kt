package ru.sydevex.jupyter.platform

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefJSQuery
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser
import ru.sydevex.jupyter.output.KatexHtml

/**
 * Browser view of a markdown cell that holds math or attachment images: the GFM HTML of the source, with KaTeX
 * rendering the math in the page ([KatexHtml.wrapMarkdown]). A double click in the page calls [onEdit].
 *
 * Height auto-fit is inherited from [AutoFitJcefPanel].
 */
class MarkdownMathPanel(private val onEdit: () -> Unit) : AutoFitJcefPanel(
    defaultWidth = DEFAULT_WIDTH,
    defaultHeight = DEFAULT_HEIGHT,
    minHeight = MIN_HEIGHT,
    maxHeight = MAX_HEIGHT,
) {
    private val editQuery: JBCefJSQuery = JBCefJSQuery.create(browser)

    init {
        editQuery.addHandler {
            // The page may call after the panel is gone; the edit then has no cell to act on.
            ApplicationManager.getApplication().invokeLater { if (!disposed) onEdit() }
            null
        }
    }

    /** Renders [md] with the editor colours given as `#rrggbb`. */
    fun load(md: String, fg: String, bg: String, codeBg: String, grid: String) {
        val css = """
            code{background:$codeBg;padding:0 3px;font-family:monospace;}
            pre{background:$codeBg;padding:8px;margin:6px 0;} pre code{background:transparent;padding:0;}
            table{border-collapse:collapse;margin:6px 0;} th,td{border:1px solid $grid;padding:3px 8px;}
            blockquote{margin:5px 0 5px 8px;padding-left:10px;border-left:3px solid $fg;}
            img{max-width:100%;} a{color:#4ea1ff;}
        """.trimIndent()
        val setup = "document.addEventListener('dblclick', function(){ ${editQuery.inject("'edit'")} });"
        browser.loadHTML(KatexHtml.wrapMarkdown(toHtml(md), css, fg, bg, heightReportJs(), setup))
    }

    override fun dispose() {
        // The query goes before the browser it was created from.
        if (!disposed) Disposer.dispose(editQuery)
        super.dispose()
    }

    companion object {
        private const val DEFAULT_WIDTH = 600
        private const val DEFAULT_HEIGHT = 80
        private const val MIN_HEIGHT = 30
        private const val MAX_HEIGHT = 2000

        /** Code first, so dollar signs in code are left alone; then display and inline math. */
        private val CODE_OR_MATH =
            Regex("(?s)```.*?```|~~~.*?~~~|`[^`\\n]*`|\\$\\$.+?\\$\\$|\\\\\\[.+?\\\\]|\\\\\\(.+?\\\\\\)|(?<![\\\\$])\\$[^\\s$](?:[^$\\n]*[^\\s$\\\\])?\\$")

        /**
         * GFM HTML of [md], body only. Math is kept out of the Markdown parser (it would read `_` and `*` inside
         * it as emphasis) and put back as escaped text for KaTeX to find.
         */
        internal fun toHtml(md: String): String {
            val math = ArrayList<String>()
            val masked = CODE_OR_MATH.replace(md) { m ->
                val text = m.value
                if (text.startsWith("`") || text.startsWith("~~~")) text
                else "OIDEMATH${math.size}X".also { math += text }
            }
            val flavour = GFMFlavourDescriptor()
            val tree = MarkdownParser(flavour).buildMarkdownTreeFromString(masked)
            var html = HtmlGenerator(masked, tree, flavour, false).generateHtml().trim().removePrefix("<body>").removeSuffix("</body>")
            // Highest index first, so OIDEMATH1X is not found inside OIDEMATH12X.
            for (i in math.indices.reversed()) {
                html = html.replace("OIDEMATH${i}X", math[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
            }
            return html
        }
    }
}
