/*
 * Turns a notebook output into a table panel when its MIME bundle yields HTML that
 * `DataFrameHtmlParser` can parse. `match`, `updateComponent` and `createComponent` all go through
 * `extractHtml` and then the parser, and a null from either step means this factory does not
 * handle the output. Creating and updating both store the HTML together with its parsed table,
 * then hand the panel and the raw output to `DataFrameViewerBinder`.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull
import ru.sydevex.jupyter.output.DataFrameHtmlParser
import ru.sydevex.jupyter.output.DataFrameOutputPanel
import ru.sydevex.jupyter.output.DataFrameViewerBinder
import ru.sydevex.jupyter.output.RichHtmlExtractor

/**
 * Renders `text/html` outputs that parse as a DataFrame table in a [DataFrameOutputPanel].
 */
class DataFrameTableOutputFactory :
    NotebookOutputComponentFactory<DataFrameOutputPanel, JupyterOutputDataKey> {

    override val componentClass: Class<DataFrameOutputPanel> = DataFrameOutputPanel::class.java
    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(
        component: DataFrameOutputPanel,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.Match {
        val html = extractHtml(outputDataKey.output) ?: return NotebookOutputComponentFactory.Match.NONE
        // Returns SAME when the panel already holds identical HTML. This check comes before
        // parsing, so an unchanged output is not parsed again.
        if (component.currentHtml == html) return NotebookOutputComponentFactory.Match.SAME
        // HTML that does not parse as a table gives NONE, which leaves the output for some other
        // renderer.
        if (DataFrameHtmlParser.parse(html) == null) return NotebookOutputComponentFactory.Match.NONE
        return NotebookOutputComponentFactory.Match.COMPATIBLE
    }

    override fun updateComponent(
        editor: EditorImpl,
        component: DataFrameOutputPanel,
        outputDataKey: JupyterOutputDataKey,
    ) {
        val html = extractHtml(outputDataKey.output) ?: return
        // If the new HTML fails to parse, the panel keeps its previous data and binding.
        val parsed = DataFrameHtmlParser.parse(html) ?: return
        component.setData(html, parsed)
        DataFrameViewerBinder.configure(editor, component, outputDataKey.output)
    }

    override fun createComponent(
        editor: EditorImpl,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.CreatedComponent<DataFrameOutputPanel>? {
        val html = extractHtml(outputDataKey.output) ?: return null
        val parsed = DataFrameHtmlParser.parse(html) ?: return null
        val component = DataFrameOutputPanel()
        component.setData(html, parsed)
        DataFrameViewerBinder.configure(editor, component, outputDataKey.output)
        // The panel stretches to the full width and is not given a background. When collapsed it
        // shows the fixed placeholder text. The panel itself is the disposable, so its lifetime
        // follows the created output.
        return NotebookOutputComponentFactory.CreatedComponent(
            component = component,
            widthStretching = NotebookOutputComponentFactory.WidthStretching.STRETCH,
            horizontalSteal = true,
            addBackgroundColor = false,
            collapsingComponentFactory = { "DataFrame collapsed" },
            disposable = component,
        )
    }

    /**
     * Gives null when the output has no MIME bundle; otherwise it passes on whatever
     * `RichHtmlExtractor` returns for that bundle.
     */
    private fun extractHtml(output: Output): String? {
        val bundle = output.mimeBundleOrNull() ?: return null
        return RichHtmlExtractor.htmlFromBundle(bundle)
    }
}
