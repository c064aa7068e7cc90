/*
 * Builds and refreshes TracebackPane components for notebook outputs that are Output.Error, and
 * declines every other output kind. match, updateComponent and createComponent each cast the
 * output first; the two that render pass the error together with TracebackPane.errorColorHex() to
 * show, so the pane records both values that match later compares.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import ru.sydevex.jupyter.ipynb.Output

/** Renders `error` outputs as colored tracebacks. */
class TracebackOutputFactory : NotebookOutputComponentFactory<TracebackPane, JupyterOutputDataKey> {

    override val componentClass: Class<TracebackPane> = TracebackPane::class.java
    override val outputDataKeyClass: Class<JupyterOutputDataKey> = JupyterOutputDataKey::class.java

    override fun match(component: TracebackPane, outputDataKey: JupyterOutputDataKey): NotebookOutputComponentFactory.Match {
        // A failed cast yields NONE, leaving non-error outputs to other factories.
        val error = outputDataKey.output as? Output.Error ?: return NotebookOutputComponentFactory.Match.NONE
        // The color is compared as well as the error, so a pane holding an equal error but an
        // outdated color hex is reported COMPATIBLE rather than SAME.
        return if (component.currentError == error &&
            component.currentColorHex == TracebackPane.errorColorHex()
        ) {
            NotebookOutputComponentFactory.Match.SAME
        } else {
            NotebookOutputComponentFactory.Match.COMPATIBLE
        }
    }

    override fun updateComponent(editor: EditorImpl, component: TracebackPane, outputDataKey: JupyterOutputDataKey) {
        // Non-error outputs leave the pane untouched, mirroring the NONE from match.
        val error = outputDataKey.output as? Output.Error ?: return
        component.show(error, TracebackPane.errorColorHex())
    }

    override fun createComponent(
        editor: EditorImpl,
        outputDataKey: JupyterOutputDataKey,
    ): NotebookOutputComponentFactory.CreatedComponent<TracebackPane>? {
        val error = outputDataKey.output as? Output.Error ?: return null
        val pane = TracebackPane(editor.project)
        pane.show(error, TracebackPane.errorColorHex())
        // The pane itself is handed over as the disposable.
        return NotebookOutputComponentFactory.CreatedComponent(
            pane,
            NotebookOutputComponentFactory.WidthStretching.STRETCH,
            true,
            false,
            { "Error traceback collapsed" },
            disposable = pane,
        )
    }
}
