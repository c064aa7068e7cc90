/*
 * Supplies notebook editors with InteractiveWidgetPanel components for outputs whose MIME bundle
 * holds a widget-view JSON object. createComponent and match both read that object through
 * widgetViewJson and take its id with WidgetView.modelId. An existing panel counts as a match only
 * when that id equals the panel's modelId. updateComponent changes nothing, so whether a panel is
 * reused depends entirely on match.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl

import kotlinx.serialization.json.JsonObject

import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull
import ru.sydevex.jupyter.output.InteractiveWidgetPanel
import ru.sydevex.jupyter.output.WidgetView

/** Renders `application/vnd.jupyter.widget-view+json` outputs via [InteractiveWidgetPanel]. */
class WidgetViewOutputFactory :
    NotebookOutputComponentFactory<InteractiveWidgetPanel, JupyterOutputDataKey> {

    override val componentClass: Class<InteractiveWidgetPanel> = InteractiveWidgetPanel::class.java

    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(
        component: InteractiveWidgetPanel,
        outputDataKey: JupyterOutputDataKey,
    ) = widgetViewJson(outputDataKey.output)?.let { WidgetView.modelId(it) }
        ?.let {
            // An output whose view id is "m1" is SAME for a panel with modelId "m1" and NONE for
            // one with "m2".
            if (component.modelId == it) NotebookOutputComponentFactory.Match.SAME
            else NotebookOutputComponentFactory.Match.NONE
        }
        ?: NotebookOutputComponentFactory.Match.NONE

    override fun updateComponent(
        editor: EditorImpl,
        component: InteractiveWidgetPanel,
        outputDataKey: JupyterOutputDataKey,
    ) {
        // Nothing to update in place.
    }

    override fun createComponent(
        editor: EditorImpl,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.CreatedComponent<InteractiveWidgetPanel>? {
        // Outputs without a bundle or without the widget-view entry get no component.
        val view = widgetViewJson(outputDataKey.output) ?: return null
        val panel = InteractiveWidgetPanel.create(editor, WidgetView.modelId(view))
        return NotebookOutputComponentFactory.CreatedComponent(
            panel,
            NotebookOutputComponentFactory.WidthStretching.STRETCH,
            true,
            false,
            { "Widget collapsed" },
            disposable = panel,
        )
    }

    private fun widgetViewJson(output: Output): JsonObject? {
        val bundle = output.mimeBundleOrNull() ?: return null
        // The safe cast also yields null when the entry exists but is not a JSON object.
        return (bundle["application/vnd.jupyter.widget-view+json"] as? JsonObject)
    }
}
