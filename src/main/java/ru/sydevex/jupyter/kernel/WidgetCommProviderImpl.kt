package ru.sydevex.jupyter.kernel

import com.intellij.openapi.editor.impl.EditorImpl
import kotlinx.serialization.json.JsonObject
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.output.WidgetCommChannel
import ru.sydevex.jupyter.output.WidgetCommProvider

/**
 * Routes a notebook editor's widget comm outputs to its live kernel session's [CommManager].
 * Resolves the editor's original `.ipynb` to the matching [NotebookKernelSession]; returns null
 * when there is no notebook or no live session. The channel methods forward straight to the
 * session's comm manager.
 */
class WidgetCommProviderImpl : WidgetCommProvider {

    /**
     * Yields null unless the editor has a project, a file, a bound original notebook and a live
     * session with a comm manager.
     */
    override fun channelFor(editor: EditorImpl): WidgetCommChannel? {
        val project = editor.project ?: return null
        val vf = editor.virtualFile ?: return null
        // Sessions are keyed by the original .ipynb stored on the editor's file, not by the
        // editor's own file.
        val original = vf.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return null
        val session = KernelManager.getInstance(project).get(original)
        val comm = session?.commManager ?: return null
        // Builds a new stateless wrapper on each call. Wrappers for the same session share that
        // session's models and listeners.
        return CommManagerChannel(comm)
    }

    private class CommManagerChannel(private val comm: CommManager) : WidgetCommChannel {
        override fun modelState(modelId: String): JsonObject? = comm.registry.modelState(modelId)
        override fun sendUpdate(modelId: String, state: JsonObject) = comm.sendUpdate(modelId, state)
        override fun sendCustom(modelId: String, content: JsonObject) = comm.sendCustom(modelId, content)
        override fun addUpdateListener(modelId: String, listener: (JsonObject) -> Unit) = comm.addUpdateListener(modelId, listener)
        override fun removeUpdateListener(modelId: String, listener: (JsonObject) -> Unit) = comm.removeUpdateListener(modelId, listener)
    }
}
