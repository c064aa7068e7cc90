/*
 * Plugs LaTeX rendering into notebook outputs: an output qualifies only if its mime bundle yields
 * LaTeX, which is shown in a KatexLatexPanel. match compares freshly extracted LaTeX with the
 * panel's currentLatex to decide reuse, updateComponent reloads the panel, and createComponent
 * builds one only when JCEF is supported.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.jcef.JBCefApp

import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull
import ru.sydevex.jupyter.output.LatexExtractor

/**
 * Renders outputs whose mime bundle yields LaTeX (via [LatexExtractor]) with KaTeX
 * in a JCEF panel. Only available when JCEF is supported.
 *
 * Height auto-fit is inherited from [AutoFitJcefPanel].
 */
class KatexLatexOutputFactory : NotebookOutputComponentFactory<KatexLatexPanel, JupyterOutputDataKey> {
    override val componentClass: Class<KatexLatexPanel> = KatexLatexPanel::class.java
    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(component: KatexLatexPanel, outputDataKey: JupyterOutputDataKey): NotebookOutputComponentFactory.Match {
        // NONE when the output has no LaTeX; SAME when the text is identical, so nothing needs
        // reloading; otherwise COMPATIBLE, so the panel is kept and updated.
        val fresh = extractLatex(outputDataKey.output) ?: return NotebookOutputComponentFactory.Match.NONE
        return if (component.currentLatex == fresh) NotebookOutputComponentFactory.Match.SAME
        else NotebookOutputComponentFactory.Match.COMPATIBLE
    }

    override fun updateComponent(editor: EditorImpl, component: KatexLatexPanel, outputDataKey: JupyterOutputDataKey) {
        // Without extractable LaTeX the panel keeps showing its previous content.
        extractLatex(outputDataKey.output)?.let { component.load(it) }
    }

    override fun createComponent(editor: EditorImpl, outputDataKey: JupyterOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<KatexLatexPanel>? {
        // Null means no panel when JCEF is unavailable or the output has no LaTeX.
        if (!JBCefApp.isSupported()) return null
        val latex = extractLatex(outputDataKey.output) ?: return null
        // The panel is its own disposable, so its message bus subscription ends with the
        // component.
        val panel = KatexLatexPanel().also { it.load(latex) }
        return NotebookOutputComponentFactory.CreatedComponent(
            component = panel,
            widthStretching = NotebookOutputComponentFactory.WidthStretching.STRETCH,
            horizontalSteal = true,
            addBackgroundColor = false,
            collapsingComponentFactory = { "LaTeX output collapsed" },
            disposable = panel,
        )
    }

    /**
     * Null when the output has no mime bundle or the bundle holds no LaTeX.
     */
    private fun extractLatex(output: Output): String? {
        val bundle = output.mimeBundleOrNull() ?: return null
        return LatexExtractor.latexFromBundle(bundle)
    }
}
