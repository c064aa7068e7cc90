package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import kotlinx.serialization.json.JsonElement
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull

/**
 * Renders a notebook output's JSON (`application/json`) as a collapsible tree, following the same
 * [NotebookOutputComponentFactory] pattern as [JcefHtmlOutputFactory].
 *
 * JSON tree rendering is pure Swing with no JCEF dependency, so this factory is NOT gated on JCEF.
 */
class JsonOutputFactory : NotebookOutputComponentFactory<JsonTreePanel, JupyterOutputDataKey> {

    override val componentClass: Class<JsonTreePanel> = JsonTreePanel::class.java
    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(
        component: JsonTreePanel,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.Match {
        // Unlike HTML, JSON is not gated on trust: any output with an application/json part
        // matches. JsonElement equality compares content, so an identical tree gives SAME.
        val element = jsonElement(outputDataKey.output) ?: return NotebookOutputComponentFactory.Match.NONE
        return if (component.currentElement == element) NotebookOutputComponentFactory.Match.SAME
        else NotebookOutputComponentFactory.Match.COMPATIBLE
    }

    override fun updateComponent(
        editor: EditorImpl,
        component: JsonTreePanel,
        outputDataKey: JupyterOutputDataKey,
    ) {
        // If the JSON part disappears, the previous tree stays.
        jsonElement(outputDataKey.output)?.let(component::setJson)
    }

    override fun createComponent(
        editor: EditorImpl,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.CreatedComponent<JsonTreePanel>? {
        val element = jsonElement(outputDataKey.output) ?: return null
        val panel = JsonTreePanel().apply { setJson(element) }
        // No disposable is passed, because the panel holds no subscriptions or native resources to
        // release.
        return NotebookOutputComponentFactory.CreatedComponent(
            panel,
            NotebookOutputComponentFactory.WidthStretching.STRETCH,
            true,
            false,
            { "JSON output collapsed" },
            disposable = null,
        )
    }

    /** The output's `application/json` part, or null if absent. */
    private fun jsonElement(output: Output): kotlinx.serialization.json.JsonElement? {
        val bundle = output.mimeBundleOrNull() ?: return null
        // This is null when the bundle has no application/json key.
        return bundle["application/json"]
    }
}
