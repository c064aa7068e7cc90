/*
 * Builds and refreshes embedded-browser panels for notebook outputs that carry HTML. Each entry
 * point pulls the HTML from the output's mime bundle through extractHtml and refuses untrusted
 * outputs or outputs without HTML. createComponent also returns null when JCEF is unsupported.
 * match compares the extracted HTML with the panel's currentHtml: unchanged output is SAME, and
 * different HTML is COMPATIBLE, after which updateComponent loads the new HTML into the existing
 * panel.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.jcef.JBCefApp
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull
import ru.sydevex.jupyter.output.RichHtmlExtractor

/**
 * Renders a notebook output's HTML in an embedded JCEF browser.
 *
 * Only used when JCEF is supported and the output is trusted.
 */
class JcefHtmlOutputFactory :
    NotebookOutputComponentFactory<JcefHtmlOutputPanel, JupyterOutputDataKey> {

    override val componentClass: Class<JcefHtmlOutputPanel> = JcefHtmlOutputPanel::class.java
    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(
        component: JcefHtmlOutputPanel,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.Match {
        if (!outputDataKey.trusted) return NotebookOutputComponentFactory.Match.NONE
        val html = extractHtml(outputDataKey.output) ?: return NotebookOutputComponentFactory.Match.NONE
        // Exact string equality decides SAME; any difference, even whitespace, reports COMPATIBLE
        // and triggers a reload.
        return if (component.currentHtml == html) NotebookOutputComponentFactory.Match.SAME
        else NotebookOutputComponentFactory.Match.COMPATIBLE
    }

    override fun updateComponent(
        editor: EditorImpl,
        component: JcefHtmlOutputPanel,
        outputDataKey: JupyterOutputDataKey,
    ) {
        // If the output no longer yields HTML, nothing is loaded and the panel keeps showing its
        // previous content.
        extractHtml(outputDataKey.output)?.let(component::load)
    }

    override fun createComponent(
        editor: EditorImpl,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.CreatedComponent<JcefHtmlOutputPanel>? {
        if (!JBCefApp.isSupported()) return null
        if (!outputDataKey.trusted) return null
        val html = extractHtml(outputDataKey.output) ?: return null
        val panel = JcefHtmlOutputPanel()
        panel.load(html)
        // The panel itself is passed as the disposable, so disposing the created component
        // disposes the browser panel.
        return NotebookOutputComponentFactory.CreatedComponent(
            panel,
            NotebookOutputComponentFactory.WidthStretching.STRETCH,
            true,
            false,
            { "HTML output collapsed" },
            disposable = panel,
        )
    }

    private fun extractHtml(output: Output): String? {
        val bundle = output.mimeBundleOrNull() ?: return null
        return RichHtmlExtractor.htmlFromBundle(bundle)
    }
}
