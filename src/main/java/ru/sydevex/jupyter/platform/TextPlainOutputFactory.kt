package ru.sydevex.jupyter.platform

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.JBColor
import com.intellij.ui.jcef.JBCefApp
import java.awt.Color
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull
import ru.sydevex.jupyter.output.LatexExtractor
import ru.sydevex.jupyter.output.OutputTextExtractor

/**
 * Claims generic `text/plain` outputs — the fallback path for
 * outputs (including streams) that carry no richer representation.
 * When no plain text is extractable, LaTeX source is shown instead.
 *
 * Stderr and errors are rendered with the IntelliJ theme's console
 * error output foreground color so light / dark themes both work.
 */
class TextPlainOutputFactory : NotebookOutputComponentFactory<TextOutputPanel, JupyterOutputDataKey> {

    override val componentClass: Class<TextOutputPanel> = TextOutputPanel::class.java
    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(component: TextOutputPanel, outputDataKey: JupyterOutputDataKey): NotebookOutputComponentFactory.Match {
        // Yield to richer renderers when the bundle carries a richer MIME
        // than `text/plain`.
        if (prefersRicherRepr(outputDataKey.output)) return NotebookOutputComponentFactory.Match.NONE
        // Null from both plain text and the LaTeX fallback means the output is not claimed.
        val fresh = renderText(outputDataKey.output) ?: return NotebookOutputComponentFactory.Match.NONE
        // Only the text is compared; the tint is not part of the SAME check.
        return if (component.text == fresh) {
            NotebookOutputComponentFactory.Match.SAME
        } else {
            NotebookOutputComponentFactory.Match.COMPATIBLE
        }
    }

    override fun updateComponent(editor: EditorImpl, component: TextOutputPanel, outputDataKey: JupyterOutputDataKey) {
        // When no text is extractable, the panel keeps its previous text and color.
        val fresh = renderText(outputDataKey.output) ?: return
        component.text = fresh
        component.setTextColor(colorFor(outputDataKey.output))
    }

    override fun createComponent(
        editor: EditorImpl,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.CreatedComponent<TextOutputPanel>? {
        // Mirrors the gate in match so creation and matching agree.
        if (prefersRicherRepr(outputDataKey.output)) return null
        val text = renderText(outputDataKey.output) ?: return null
        val panel = TextOutputPanel()
        panel.text = text
        panel.setTextColor(colorFor(outputDataKey.output))
        return NotebookOutputComponentFactory.CreatedComponent(
            panel,
            NotebookOutputComponentFactory.WidthStretching.STRETCH,
            true,
            false,
            { "Output collapsed" },
            disposable = null,
        )
    }

    /**
     * Only Error outputs and streams named exactly "stderr" get the error tint; everything else
     * uses the default foreground.
     */
    private fun colorFor(output: Output): Color = when (output) {
        is Output.Error -> stderrColor()
        is Output.Stream -> if (output.name == "stderr") stderrColor() else JBColor.foreground()
        else -> JBColor.foreground()
    }

    /**
     * Stderr-tint pulled from the IntelliJ theme's console color
     * scheme so light / dark themes both read correctly.
     */
    private fun stderrColor(): Color = JBColor.lazy {
        // The lookup is deferred until the color is used. It tries the global scheme first, then
        // the default console error attributes, then a fixed light/dark pair.
        val scheme = EditorColorsManager.getInstance().globalScheme
        scheme.getAttributes(ConsoleViewContentType.ERROR_OUTPUT_KEY)?.foregroundColor
            ?: ConsoleViewContentType.ERROR_OUTPUT.attributes.foregroundColor
            ?: JBColor(Color(0x7f0000), Color(0xff6b68))
    }

    private fun renderText(output: Output): String? {
        // Plain text always wins; LaTeX source is shown only when no plain text is extractable.
        OutputTextExtractor.extract(output)?.let { return it }
        return latexFallback(output)
    }

    private fun latexFallback(output: Output): String? {
        val bundle = output.mimeBundleOrNull() ?: return null
        return LatexExtractor.latexFromBundle(bundle)
    }

    /**
     * True when the bundle holds at least one MIME this IDE can
     * present richer than styled text: images (png, jpeg, svg+xml),
     * `text/html`, `application/json`, widget views, and — when JCEF
     * is supported — `text/latex`.
     *
     * Otherwise `text/plain` is a reasonable fallback and we claim.
     */
    private fun prefersRicherRepr(output: Output): Boolean {
        // Outputs without a MIME bundle, such as those carrying only extracted text, never yield
        // to richer renderers.
        val bundle = output.mimeBundleOrNull() ?: return false
        // A single richer key is enough, even if `text/plain` is also present.
        return bundle.keys.any { it in richerMimes }
    }

    private val richerMimes: Set<String>
        get() = if (jcefSupported) RICHER_MIMES_BASE + "text/latex" else RICHER_MIMES_BASE

    /**
     * jcefSupported is evaluated once per process, on first use.
     */
    private companion object {
        val RICHER_MIMES_BASE = setOf(
            "image/png",
            "image/jpeg",
            "image/svg+xml",
            "text/html",
            "application/json",
            "application/vnd.jupyter.widget-view+json",
        )

        /** Lazily cached `JBCefApp.isSupported()` reading; false if the
         *  check throws. */
        val jcefSupported: Boolean by lazy { runCatching { JBCefApp.isSupported() }.getOrDefault(false) }
    }
}
