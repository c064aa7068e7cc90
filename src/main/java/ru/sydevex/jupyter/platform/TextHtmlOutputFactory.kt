package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.jcef.JBCefApp
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull
import ru.sydevex.jupyter.output.RichHtmlExtractor

/**
 * Renders an `HtmlOutputPane` for outputs whose bundle yields HTML.
 *
 * Trusted outputs are left to other factories (`Match.NONE` / no
 * component) when JCEF is reported supported, so the in-process
 * `HtmlOutputPane` is only used for untrusted outputs or when JCEF
 * is unavailable.
 */
class TextHtmlOutputFactory : NotebookOutputComponentFactory<HtmlOutputPane, JupyterOutputDataKey> {

    override val componentClass: Class<HtmlOutputPane> = HtmlOutputPane::class.java

    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(component: HtmlOutputPane, outputDataKey: JupyterOutputDataKey): NotebookOutputComponentFactory.Match {
        // Trusted outputs go to a browser-backed renderer when JCEF is available.
        if (outputDataKey.trusted && JBCefApp.isSupported()) return NotebookOutputComponentFactory.Match.NONE
        // Only outputs whose bundle yields HTML are claimed; without a bundle or HTML this factory
        // steps aside.
        val fresh = extractHtml(outputDataKey.output) ?: return NotebookOutputComponentFactory.Match.NONE
        // SAME only when the pane already holds exactly this HTML string; any difference gives
        // COMPATIBLE so the pane is refreshed through updateComponent.
        return if (component.currentHtml == fresh) NotebookOutputComponentFactory.Match.SAME
        else NotebookOutputComponentFactory.Match.COMPATIBLE
    }

    override fun updateComponent(editor: EditorImpl, component: HtmlOutputPane, outputDataKey: JupyterOutputDataKey) {
        // If HTML can no longer be extracted, the pane keeps showing its previous HTML.
        val html = extractHtml(outputDataKey.output) ?: return
        component.setHtml(html)
    }

    override fun createComponent(
        editor: EditorImpl,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.CreatedComponent<HtmlOutputPane>? {
        // Same trust and JCEF gate as match, so creation and matching claim the same outputs.
        if (outputDataKey.trusted && JBCefApp.isSupported()) return null
        val html = extractHtml(outputDataKey.output) ?: return null
        val pane = HtmlOutputPane()
        pane.setHtml(html)
        // The pane is passed as its own disposable.
        return NotebookOutputComponentFactory.CreatedComponent(
            pane,
            NotebookOutputComponentFactory.WidthStretching.STRETCH,
            true,
            false,
            { "HTML output collapsed" },
            disposable = pane,
        )
    }

    private fun extractHtml(output: Output): String? {
        val bundle = output.mimeBundleOrNull() ?: return null
        return RichHtmlExtractor.htmlFromBundle(bundle)
    }
}
