/*
 * Runs one notebook cell under the debugger, either as a whole or line by line. On invocation it
 * finds the notebook behind the cell editor and checks that the caret is in a code cell. A
 * background task then gets a kernel, trying a server kernel first and falling back to a local
 * one, and checks that the kernel can debug. If it can, an XDebugger session is started on the EDT
 * whose process is a NotebookCellDebugProcess. That process gets the cell's code and line range,
 * plus callbacks that render live outputs, persist the final outputs and toggle the cell's running
 * marker. Every dialog raised from the background thread goes through invokeLater.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager

import ru.sydevex.jupyter.debug.DebugKernel
import ru.sydevex.jupyter.debug.NotebookCellDebugProcess
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.platform.CellExecutionAnnotations
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.IdeManagedServerSettings

/**
 * Shared implementation of the Debug Cell / Run by Line actions; the two concrete actions
 * differ only in the run-by-line flag.
 */
abstract class AbstractDebugCellAction(private val runByLine: Boolean) : AnAction() {

    /**
     * Used as the title of every dialog and as the prefix of the debug tab's name.
     */
    private val title = if (runByLine) "Run by Line" else "Debug Cell"

    /**
     * The update check runs on the EDT, where it reads the editor's caret state.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        // Hides the action outside code cells, but actionPerformed still repeats the cell checks
        // and shows a message when they fail.
        e.presentation.isEnabledAndVisible = RunCellAction.isCodeCellUnderCaret(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // the cell's LightVirtualFile
        val lvf = editor.virtualFile as? LightVirtualFile ?: return
        // The notebook file this cell copy was made from; without that binding the editor is not a
        // notebook cell and the action does nothing.
        val notebook = lvf.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return
        // the managed path applies only to a file in the local filesystem
        val managed = notebook.isInLocalFileSystem &&
            IdeManagedServerSettings.getInstance(project).usesJupyterLab

        // Maps the event and editor to a document line, and cellAt turns it into cell info; null
        // means the line is in no cell.
        val caretLine = NotebookCellInfoResolver.contextLine(e, editor)
        val doc = editor.document
        val info = NotebookCellInfoResolver.cellAt(doc, caretLine) ?: run {
            Messages.showInfoMessage(project, "Place the caret inside a code cell.", title)
            return
        }
        if (info.kind != NotebookCellKind.CODE) {
            Messages.showInfoMessage(project, "Selected cell is not code.", title)
            return
        }

        // Read before the background task starts; the task and the debug process use these values
        // rather than the live document.
        val code = info.contentText
        val firstLine = info.firstLine
        val lastLine = info.lastLine
        val cellIndex = info.ordinal
        val notebookPsi = lvf.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
        // getOrNull gives a null id instead of throwing when the notebook PSI is missing or has no
        // cell at this ordinal.
        val cellId = notebookPsi?.cells?.getOrNull(cellIndex)?.id

        // The task cannot be cancelled by the user (false), because getting a kernel may block
        // while it starts or reconnects.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Starting kernel for $title", false) {
            override fun run(indicator: ProgressIndicator) {
                val kernel = try {
                    // A server kernel is wrapped as Remote; otherwise a local kernel is used, and
                    // a null from localKernel means it already queued its own error dialog. An
                    // exception from serverKernel is caught below, so it never falls back to a
                    // local kernel.
                    serverKernel(project, notebook, managed)?.let { DebugKernel.Remote(it) }
                        ?: localKernel(project, notebook)
                        ?: return
                } catch (ce: ProcessCanceledException) {
                    // Cancellation is rethrown so the progress framework handles it instead of it
                    // being shown as a kernel failure.
                    throw ce
                } catch (t: Throwable) {
                    LOG.warn("Failed to get a kernel for debugging", t)
                    // This thread is a background thread, so the dialog is queued onto the EDT.
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog(project, "Kernel start failed: ${t.message}", title)
                    }
                    return
                }

                // A local kernel's flag from its kernel info settles this at once; otherwise the
                // debug client is asked for debugInfo. Any exception counts as unavailable, so a
                // remote kernel whose debugInfo throws gets the warning below.
                val debugAvailable = (kernel as? DebugKernel.Local)?.supportsDebuggerByKernelInfo == true ||
                    runCatching { kernel.debugClient.debugInfo()?.success == true }.getOrDefault(false)
                if (!debugAvailable) {
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showWarningDialog(
                            project,
                            "This kernel does not support debugging.\n\n" +
                                "Install the debugger into the kernel environment:\n" +
                                "    pip install debugpy   (and ipykernel >= 6)\n" +
                                "then restart the kernel.",
                            "Debugger Unavailable",
                        )
                    }
                    return
                }

                // start the debug session on the EDT
                ApplicationManager.getApplication().invokeLater {
                    try {
                        XDebuggerManager.getInstance(project)
                            .startSessionAndShowTab(
                                "${this@AbstractDebugCellAction.title} ${info.ordinal + 1}",
                                null,
                                object : XDebugProcessStarter() {
                                    // Each callback refers to the same cellId and cellIndex: the
                                    // first renders outputs while the code runs, the second stores
                                    // the final outputs and execution count, and the third toggles
                                    // the running marker.
                                    override fun start(session: XDebugSession): XDebugProcess =
                                        NotebookCellDebugProcess(
                                            session, kernel, lvf, code, firstLine, lastLine, runByLine,
                                            { outputs, execCount ->
                                                RunCellAction.renderLiveOutputs(
                                                    project,
                                                    editor,
                                                    lvf,
                                                    cellId,
                                                    cellIndex,
                                                    outputs,
                                                    execCount,
                                                )
                                            },
                                            { outputs, execCount ->
                                                RunCellAction.persistRunOutputs(
                                                    project,
                                                    editor,
                                                    lvf,
                                                    cellId,
                                                    cellIndex,
                                                    outputs,
                                                    execCount,
                                                )
                                            },
                                            { running -> CellExecutionAnnotations.get(editor)?.setRunning(cellIndex, running) },
                                        )
                                },
                            )
                    } catch (t: Throwable) {
                        // This block already runs on the EDT, so the dialog is shown directly.
                        LOG.warn("Failed to start debug session", t)
                        Messages.showErrorDialog(project, "Could not start debug session: ${t.message}", title)
                    }
                }
            }
        })
    }

    /**
     * The server kernel:
     *  - a live `.ipynb` binding (open, or reconnected) → that kernel;
     *  - a managed server with a dead kernel → the binding is dropped and, for a managed
     *    notebook, a new one is made via [ManagedLabBinding];
     *  - a non-managed server with a dead kernel → an error, no fallback to a local kernel.
     * Returns `null` when no server kernel applies.
     */
    private fun serverKernel(project: Project, notebook: VirtualFile, managed: Boolean): RemoteKernelConnection? {
        val manager = RemoteKernelManager.getInstance(project)
        // Bindings are keyed by the notebook file's URL.
        var binding = manager.get(notebook.url)
        if (binding != null) {
            if (binding.isOpen) return binding
            // A closed binding gets up to 15_000 ms to reconnect before it is treated as dead.
            if (binding.reconnect(15_000L) == RemoteKernelConnection.Reconnect.CONNECTED) return binding
            // a dead kernel of a managed server: drop the binding
            if (ManagedLabBinding.isManaged(binding)) {
                // After unbinding, control falls through to the line below, which binds a new
                // managed kernel only when managed is true and otherwise returns null, which leads
                // to a local kernel.
                manager.unbind(notebook.url)
            } else {
                // The task catches this and shows it as "Kernel start failed".
                throw IllegalStateException(
                    "the notebook's Jupyter server kernel is not reachable — reconnect it in the kernel selector",
                )
            }
        }
        return if (managed) ManagedLabBinding.bind(project, notebook) else null
    }

    private fun localKernel(project: Project, notebook: VirtualFile): DebugKernel? {
        // Without a default kernel spec, an error is queued and null is returned, and the task
        // then stops.
        val spec = NotebookActionContext.defaultKernelSpec(project) ?: run {
            ApplicationManager.getApplication().invokeLater {
                Messages.showErrorDialog(
                    project,
                    "No Python executable. Configure the project SDK / .venv.",
                    title,
                )
            }
            return null
        }
        // The local kernel comes from KernelManager for this notebook and spec.
        return DebugKernel.Local(KernelManager.getInstance(project).getOrStart(notebook, spec))
    }

    companion object {
        private val LOG = Logger.getInstance(AbstractDebugCellAction::class.java)
    }
}
