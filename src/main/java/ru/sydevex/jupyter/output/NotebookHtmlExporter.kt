package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull

/**
 * A whole standalone HTML document of a notebook: code with its `In [n]` prompt, rendered markdown and the
 * outputs. HTML from an untrusted notebook (outputs and markdown) goes through [UntrustedHtmlSanitizer], and an
 * untrusted SVG is shown as an image, so nothing in it runs.
 */
object NotebookHtmlExporter {

    private const val STYLE = """
body{font-family:-apple-system,Segoe UI,sans-serif;font-size:14px;max-width:980px;margin:24px auto;padding:0 16px;color:#222}
.cell{margin:12px 0}.prompt{color:#888;font-family:monospace;font-size:12px}
pre{margin:4px 0;padding:8px;white-space:pre-wrap;font-family:monospace;font-size:13px}
.source{background:#f5f5f5;border:1px solid #e0e0e0;border-radius:4px}
.stderr{background:#fdecea}.error{color:#c0392b}.output img{max-width:100%}
table{border-collapse:collapse}td,th{border:1px solid #ddd;padding:2px 6px}
"""

    fun export(notebook: Notebook, title: String, trusted: Boolean): String {
        val body = StringBuilder()
        for (cell in notebook.cells) {
            when (cell) {
                is Cell.Markdown -> {
                    val html = markdownToHtml(MarkdownAttachments.inline(cell.source.text, cell.attachments))
                    body.append("<div class=\"cell markdown\">").append(if (trusted) html else UntrustedHtmlSanitizer.sanitize(html)).append("</div>\n")
                }
                is Cell.Raw -> body.append("<div class=\"cell raw\"><pre>").append(esc(cell.source.text)).append("</pre></div>\n")
                is Cell.Code -> {
                    body.append("<div class=\"cell code\"><div class=\"prompt\">In [").append(cell.executionCount?.toString() ?: " ")
                        .append("]:</div><pre class=\"source\">").append(esc(cell.source.text)).append("</pre>")
                    for (output in cell.outputs) body.append("<div class=\"output\">").append(outputHtml(output, trusted)).append("</div>")
                    body.append("</div>\n")
                }
            }
        }
        return "<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>${esc(title)}</title><style>$STYLE</style></head>\n" +
            "<body>\n$body</body></html>\n"
    }

    private fun markdownToHtml(src: String): String {
        val flavour = GFMFlavourDescriptor()
        val tree = MarkdownParser(flavour).buildMarkdownTreeFromString(src)
        // The generator wraps its result in <body>, which the document already has.
        return HtmlGenerator(src, tree, flavour, false).generateHtml().removePrefix("<body>").removeSuffix("</body>")
    }

    private fun outputHtml(output: Output, trusted: Boolean): String {
        if (output is Output.Stream) {
            return "<pre class=\"${if (output.name == "stderr") "stderr" else "stdout"}\">${esc(AnsiParser.stripAnsi(output.text.text))}</pre>"
        }
        if (output is Output.Error) return "<pre class=\"error\">${esc(OutputTextExtractor.extract(output).orEmpty())}</pre>"
        val bundle = output.mimeBundleOrNull() ?: return ""
        RichHtmlExtractor.htmlFromBundle(bundle)?.let { return if (trusted) it else UntrustedHtmlSanitizer.sanitize(it) }
        text(bundle, "image/svg+xml")?.let { svg ->
            return if (trusted) svg
            else "<img src=\"data:image/svg+xml;base64,${java.util.Base64.getEncoder().encodeToString(svg.toByteArray(Charsets.UTF_8))}\">"
        }
        for (mime in listOf("image/png", "image/jpeg", "image/gif")) {
            text(bundle, mime)?.let { return "<img src=\"data:$mime;base64,${esc(it.replace("\n", ""))}\">" }
        }
        LatexExtractor.latexFromBundle(bundle)?.let { return "<pre class=\"latex\">${esc(it)}</pre>" }
        return text(bundle, "text/plain")?.let { "<pre>${esc(AnsiParser.stripAnsi(it))}</pre>" } ?: ""
    }

    /** A string or list-of-strings entry of [bundle], joined. */
    private fun text(bundle: JsonObject, mime: String): String? = when (val el = bundle[mime]) {
        is JsonPrimitive -> el.takeIf { it.isString }?.content
        is JsonArray -> el.joinToString("") { (it as? JsonPrimitive)?.content.orEmpty() }
        else -> null
    }

    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
