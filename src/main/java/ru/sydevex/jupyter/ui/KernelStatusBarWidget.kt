/*
 * Builds the status-bar text for the notebook in the selected text editor and opens kernel
 * selection when clicked. getText maps the editor's file to its notebook through a user-data key,
 * then checks remote connections for that notebook's URL before falling back to the local kernel
 * session. The companion's label formats the local case. Its refresh queues a re-read by widget id
 * on the UI thread, so code elsewhere can update the text. The text is empty when there is no
 * selected editor, file or notebook binding.
 */
package ru.sydevex.jupyter.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.EditorBasedWidget
import com.intellij.util.Consumer
import java.awt.Component
import java.awt.event.MouseEvent
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.KernelState
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.JupyterProjectSettings

/**
 * A status-bar indicator showing the kernel of the notebook in the selected editor: a managed
 * JupyterLab connection, another remote connection, or the local kernel. Clicking it runs the kernel
 * selection action.
 */
class KernelStatusBarWidget(project: Project) : EditorBasedWidget(project), StatusBarWidget.TextPresentation, DumbAware {

    override fun ID(): String = WIDGET_ID

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun getAlignment(): Float = 0f

    override fun getTooltipText(): String = "Jupyter kernel — click to select"

    override fun getText(): String {
        val project = project ?: return ""
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return ""
        val file = editor.virtualFile ?: return ""
        // Files without this key are not bound notebooks, so the widget shows nothing for them.
        val notebook = file.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return ""

        // 1) A managed JupyterLab connection takes precedence, even while it is closed.
        RemoteKernelManager.getInstance(project).get(notebook.url)?.takeIf { ManagedLabBinding.isManaged(it) }?.let { conn ->
            val env = ManagedLabBinding.envLabel(project, conn)
            // A filled dot marks an open connection and a hollow dot a closed one; the remote and
            // local cases below use the same signs.
            return if (conn.isOpen) "● JupyterLab: $env" else "○ JupyterLab: $env (stopped)"
        }

        // 2) Any other remote connection.
        RemoteKernelManager.getInstance(project).get(notebook.url)?.let { conn ->
            val name = KernelPicker.remoteDisplayName(project, conn)
            // Order matters: an open connection wins over any other flag, and reconnecting is
            // reported before kernel gone.
            return when {
                conn.isOpen -> "● Remote: $name"
                conn.isReconnecting -> "○ Remote: $name (reconnecting…)"
                conn.isKernelGone -> "○ Remote: $name (kernel gone)"
                else -> "○ Remote: $name (disconnected)"
            }
        }

        // 3) Local kernel session.
        val state = runCatching { KernelManager.getInstance(project).get(notebook)?.state }.getOrNull()
        // Any exception from the local session lookup becomes a null state, which label shows as
        // not running.
        return label(JupyterProjectSettings.getInstance(project).pythonExecutableOrNull, state)
    }

    /**
     * The click does nothing if the action is not registered or the widget has no status bar yet.
     */
    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer { mouseEvent ->
        val action = ActionManager.getInstance().getAction("openide.jupyter.selectKernel") ?: return@Consumer
        val statusBar = myStatusBar ?: return@Consumer
        // The data context comes from the status bar component, so the action reads its project
        // and editor from there.
        val dataContext = DataManager.getInstance().getDataContext(statusBar.component as Component)
        val event = AnActionEvent.createFromAnAction(action, mouseEvent, ActionPlaces.STATUS_BAR_PLACE, dataContext)
        action.actionPerformed(event)
    }

    companion object {
        /** Builds the widget text; without a Python path or a known environment name it reads "select…". */
        fun label(pythonPath: String?, state: KernelState?): String {
            // For example, label(null, null) gives "○ Kernel: select…", since there is neither a
            // path nor a state suffix.
            val name = pythonPath?.let { KernelPicker.envName(it) } ?: "select…"
            // Both a missing session (null) and DEAD count as not running; any other state gets
            // the filled dot and " · " plus its display text.
            val alive = state != null && state != KernelState.DEAD
            val suffix = state?.let { " · ${it.display}" }.orEmpty()
            return if (alive) "● Kernel: $name$suffix" else "○ Kernel: $name$suffix"
        }

        /** Schedules a re-read of this widget on the project's status bar. */
        fun refresh(project: Project) {
            ApplicationManager.getApplication().invokeLater {
                // The project may close before the queued runnable executes.
                if (project.isDisposed) return@invokeLater
                WindowManager.getInstance().getStatusBar(project)?.updateWidget(WIDGET_ID)
            }
        }
    }
}
