package ru.sydevex.jupyter.output

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.Output

/**
 * Wires a [DataFrameOutputPanel]'s "Open in Data Viewer" action to [DataFrameViewerService].
 *
 * The action is enabled only when the output is an `execute_result` carrying an execution count,
 * the editor is bound to an original notebook file, and the service reports a live kernel for it.
 * In every other case the panel's action is cleared (onOpenInViewer = null).
 */
object DataFrameViewerBinder {
    fun configure(editor: EditorImpl, panel: DataFrameOutputPanel, output: Output) {
        val label = (output as? Output.ExecuteResult)?.executionCount
        val project: Project? = editor.project
        val source: VirtualFile? =
            editor.virtualFile?.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)
        // Any missing piece clears a previously set action, so a reused panel never keeps a stale
        // handler.
        if (label == null || project == null || source == null) {
            panel.onOpenInViewer = null
            return
        }
        val svc = DataFrameViewerService.getInstance()
        // Kernel liveness is checked once, when the panel is configured, not on each click.
        // Execution count 7 passes "_7".
        panel.onOpenInViewer =
            if (!svc.hasLiveKernel(project, source)) null
            else { { svc.openViewer(project, source, "_$label") } }
    }
}
