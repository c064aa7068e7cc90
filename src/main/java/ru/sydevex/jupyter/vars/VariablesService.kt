package ru.sydevex.jupyter.vars

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.NotebookKernelSession

/**
 * Project-scoped bus + active-session lookup for the Variables panel.
 *
 * [activeSession] goes selected text editor -> virtual file ->
 * `ORIGINAL_FILE_KEY` carrying the original `.ipynb` -> [KernelManager]
 * registry, so the panel shows the kernel of the notebook actually being
 * edited, and only while that kernel is alive.
 *
 * Refresh fan-out lives in [VariableRefreshNotifier].
 */
@Service(Service.Level.PROJECT)
class VariablesService(private val project: Project) : Disposable {

    private val notifier = VariableRefreshNotifier()

    // Coalesces a burst of fireRefresh() calls into one re-fetch instead of
    // running the introspection script per finished cell. Runs on the Swing thread.
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)

    fun activeSession(): NotebookKernelSession? {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
        val file = editor.virtualFile ?: return null
        // Only editors bound to an .ipynb carry this key; any other selected editor gives no
        // session.
        val original = file.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return null
        // A registered but dead kernel counts as no session, so the panel shows its no-kernel
        // state.
        return KernelManager.getInstance(project).get(original)?.takeIf { it.isAlive }
    }

    fun addRefreshListener(listener: () -> Unit) = notifier.add(listener)
    fun removeRefreshListener(listener: () -> Unit) = notifier.remove(listener)

    /** Call from any thread; notifies listeners on the EDT, coalesced. */
    fun fireRefresh() {
        // A disposed alarm takes no new requests, so late calls after project close do nothing.
        if (alarm.isDisposed) return
        // Each call resets the delay. With calls every 100ms for 1s, listeners run once, 300ms
        // after the last call.
        alarm.cancelAllRequests()
        alarm.addRequest({ notifier.notifyListeners() }, REFRESH_DEBOUNCE_MS)
    }

    override fun dispose() {
        // Drops all listeners so none is kept alive past the project.
        notifier.clear()
    }

    companion object {
        const val REFRESH_DEBOUNCE_MS = 300

        fun getInstance(project: Project): VariablesService = project.service()
    }
}
