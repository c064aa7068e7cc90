/*
 * Enables and runs an editor action that executes the notebook code cell under the caret on a
 * Python kernel in a cancellable background task, then merges the outputs into the notebook model
 * stored on the editor's light file. update and actionPerformed both require an active license and
 * a light file carrying ORIGINAL_FILE_KEY; actionPerformed then hands the cell to execute. execute
 * starts the kernel, runs the source, answers input prompts through a modal dialog, and on success
 * calls persistRunOutputs. That method derives the notebook from the live buffer, appends the
 * outputs, and commits on the EDT. The shared state is the notebook under ORIGINAL_NOTEBOOK_KEY,
 * which is always read and replaced inside synchronized(lightFile).
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorNotifications
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.IpykernelInstaller
import ru.sydevex.jupyter.kernel.KernelSpec
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.kernel.appendOutputsToCell
import ru.sydevex.jupyter.kernel.resolveOutputTargetIndex
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.output.MissingModuleDetector
import ru.sydevex.jupyter.platform.CellExecutionAnnotations
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind
import ru.sydevex.jupyter.platform.NotebookCellRefresher
import ru.sydevex.jupyter.security.NotebookTrustManager
import ru.sydevex.jupyter.vars.VariablesService

/**
 * Runs the code cell under the caret on a Python kernel and writes its outputs back into the
 * notebook. Non-code cells are skipped.
 */
class RunCellAction : AnAction(), DumbAware {

    /**
     * The platform calls update on the event dispatch thread, so isCodeCellUnderCaret can read the
     * editor, document and caret there directly.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        // The action is disabled unless the license is active, the editor shows a bound notebook,
        // and the context line falls inside a code cell.
        e.presentation.isEnabled = isCodeCellUnderCaret(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The project is taken from the event first, then from the event's editor; with neither,
        // nothing happens.
        val project = e.project ?: e.getData(CommonDataKeys.EDITOR)?.project ?: return
        // The license is checked again here instead of relying only on the enabled state that
        // update set.
        if (!JupyterLicense.isActive()) return
        // Unlike update, this falls back to the project's selected text editor when the event
        // carries no editor.
        val editor = e.getData(CommonDataKeys.EDITOR)
            ?: FileEditorManager.getInstance(project).selectedTextEditor
            ?: return
        // Only a light file whose ORIGINAL_FILE_KEY is set counts as a notebook editor; the
        // original file's value is not used here, only its presence.
        val lightFile = editor.virtualFile as? LightVirtualFile ?: return
        lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return

        // The cell is picked from the current caret's logical line, while update uses
        // NotebookCellInfoResolver.contextLine.
        val caretLine = editor.caretModel.currentCaret.logicalPosition.line
        val cellInfo = NotebookCellInfoResolver.cellAt(editor.document, caretLine) ?: return
        if (cellInfo.kind != NotebookCellKind.CODE) return

        execute(project, editor, lightFile, cellInfo)
    }

    companion object {
        private val LOG = Logger.getInstance(RunCellAction::class.java)

        /**
         * True only when the license is active and the event's own editor is a light file bound to
         * an original file; there is no fallback to the selected editor.
         */
        fun isNotebookEditor(e: AnActionEvent): Boolean {
            if (!JupyterLicense.isActive()) return false
            val editor = e.getData(CommonDataKeys.EDITOR) ?: return false
            val lightFile = editor.virtualFile as? LightVirtualFile ?: return false
            return lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) != null
        }

        /**
         * Returns false whenever the context line maps to no cell or to a non-code cell.
         */
        fun isCodeCellUnderCaret(e: AnActionEvent): Boolean {
            if (!isNotebookEditor(e)) return false
            val editor = e.getData(CommonDataKeys.EDITOR) ?: return false
            val line = NotebookCellInfoResolver.contextLine(e, editor)
            val cell = NotebookCellInfoResolver.cellAtOrNull(editor.document, line) ?: return false
            return cell.kind == NotebookCellKind.CODE
        }

        /**
         * Captures the cell's id, ordinal and source on the calling thread before the background
         * task starts, so the code that runs is the text shown at invocation.
         */
        fun execute(
            project: Project,
            editor: Editor,
            lightFile: LightVirtualFile,
            cellInfo: NotebookCellInfo,
        ) {
            val originalFile = lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)
                ?: return
            // The stored notebook is read under the light file's monitor, the same one every
            // writer below holds while replacing it.
            val originalNotebook = synchronized(lightFile) {
                lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
            } ?: return
            val cellIndex = cellInfo.ordinal
            // When the ordinal is past the end of the stored cell list, the id is null and output
            // placement later relies on the index alone.
            val cellId = originalNotebook.cells.getOrNull(cellIndex)?.id
            val cellSource = cellInfo.contentText

            // The task is cancellable; its indicator drives both the kernel's isCanceled check and
            // the input-dialog loop below.
            ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Running cell", true) {
                override fun run(indicator: ProgressIndicator) {
                    // Mark the cell as running; cleared in finally so the indicator always
                    // turns off, even on cancellation.
                    val annotations = CellExecutionAnnotations.get(editor)
                    // When the editor has no annotations object, the run proceeds with no running
                    // marker.
                    annotations?.setRunning(cellIndex, true)
                    try {
                    // A null target means the error was already reported; the return still passes
                    // through the finally block.
                    val target = ExecutionTarget.resolveOrReport(
                        project, originalFile, "Run Cell",
                        "No Python interpreter found. Add a .venv to the project, or use Tools → Jupyter → Select Jupyter Kernel.",
                    ) { resolveKernelSpec(project) } ?: return

                    try {
                        // ProcessCanceledException is rethrown so platform cancellation is not
                        // swallowed by the general handler; any other failure ends the run after a
                        // message.
                        target.ensureAlive()
                    } catch (t: ProcessCanceledException) {
                        throw t
                    } catch (t: Throwable) {
                        LOG.warn("Failed to start kernel", t)
                        // The kernel spec's argv starts with the interpreter path, so its first
                        // element is the Python to probe for ipykernel.
                        val python = resolveKernelSpec(project)?.argv?.firstOrNull()
                        // The install check runs on this worker thread; the EDT block only shows a
                        // dialog, and python is non-null whenever ipykernelMissing is true.
                        val ipykernelMissing = python != null && !IpykernelInstaller.isInstalled(python)
                        ApplicationManager.getApplication().invokeLater {
                            if (ipykernelMissing) offerIpykernelInstall(project, python!!)
                            else Messages.showErrorDialog(project, "Could not start the kernel: ${t.message}", "Run Cell")
                        }
                        return
                    }

                    // cellIndex is the zero-based ordinal, so the first cell shows as "Executing
                    // cell 0…".
                    indicator.text = "Executing cell ${cellIndex}…"
                    // This call blocks the worker until the kernel returns a result;
                    // onInputRequest must return the entered string, or null when input is refused
                    // or cancelled.
                    val result = target.execute(
                        code = cellSource,
                        onInputRequest = { prompt, password ->
                            // Show the input dialog on the EDT and block the worker until the
                            // user answers or the progress is cancelled. Cancelling the progress
                            // also dismisses the dialog.
                            val future = CompletableFuture<String?>()
                            val dialogRef = AtomicReference<KernelInputDialog?>(null)
                            val cancelled = AtomicBoolean(false)
                            ApplicationManager.getApplication().invokeLater(
                                {
                                    // If cancellation won the race before this runnable ran, it
                                    // completes with null and never shows the dialog.
                                    if (cancelled.get()) {
                                        future.complete(null)
                                        return@invokeLater
                                    }
                                    // The dialog is stored before it is shown so the polling loop
                                    // can dismiss it if the run is cancelled meanwhile.
                                    val dlg = KernelInputDialog(project, prompt, password)
                                    dialogRef.set(dlg)
                                    // showAndGet blocks until the dialog closes; OK yields the
                                    // entered value, any other close yields null.
                                    future.complete(if (dlg.showAndGet()) dlg.enteredValue() else null)
                                },
                                ModalityState.any(),
                            )
                            var value: String? = null
                            while (true) {
                                // Cancellation is checked every 100 ms, between timed waits on the
                                // future.
                                if (indicator.isCanceled) {
                                    // Mark cancelled BEFORE dismissing, then dismiss + clear, so
                                    // neither a not-yet-run invokeLater nor a just-shown dialog
                                    // lingers.
                                    cancelled.set(true)
                                    // getAndSet(null) takes the dialog reference once, so it is
                                    // dismissed at most one time.
                                    dialogRef.getAndSet(null)?.let { d ->
                                        ApplicationManager.getApplication().invokeLater(
                                            { if (d.isShowing) d.doCancelAction() },
                                            ModalityState.any(),
                                        )
                                    }
                                    // If the dialog already completed the future, this call leaves
                                    // the existing value in place.
                                    future.complete(null)
                                    break
                                }
                                try {
                                    // A completed future returns its value, which may be null;
                                    // only a timeout continues the loop.
                                    value = future.get(100, TimeUnit.MILLISECONDS)
                                    break
                                } catch (e: TimeoutException) {
                                    // keep polling for user input or cancellation
                                }
                            }
                            value
                        },
                        isCanceled = { indicator.isCanceled },
                    )
                    // Cancelled exits silently, Aborted shows the kernel's message with a restart
                    // hint, and only Done writes outputs.
                    when (result) {
                        is CellRun.Cancelled -> return
                        is CellRun.Aborted -> {
                            ApplicationManager.getApplication().invokeLater {
                                Messages.showErrorDialog(
                                    project, "${result.message} Try Restart Kernel.", "Run Cell",
                                )
                            }
                            return
                        }
                        is CellRun.Done -> persistRunOutputs(
                            project, editor, lightFile, cellId, cellIndex, result.outputs, result.executionCount,
                        )
                    }
                    } finally {
                        // Runs on every exit, including early returns and exceptions, so the
                        // marker is cleared and the status widget refreshed.
                        annotations?.setRunning(cellIndex, false)
                        KernelStatusBarWidget.refresh(project)
                    }
                }
            })
        }

        /**
         * Apply a completed cell's [outputs] to the in-memory notebook and repaint, without
         * writing the `.ipynb`. Runs under the light file's monitor so it can't race another
         * cell's update.
         */
        internal fun renderLiveOutputs(
            project: Project,
            editor: Editor,
            lightFile: LightVirtualFile,
            cellId: String?,
            cellIndex: Int,
            outputs: List<Output>,
            executionCount: Int?,
        ) {
            // Unlike persistRunOutputs, this appends to the stored notebook as it is, without
            // re-deriving from the editor text, and writes nothing to disk.
            val originalFile = lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return
            val updated = synchronized(lightFile) {
                // This return leaves the whole function, so nothing is trusted or repainted when
                // no notebook is stored.
                val baseline = lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY) ?: return
                val targetIndex = resolveOutputTargetIndex(baseline, cellId, cellIndex)
                val u = appendOutputsToCell(baseline, targetIndex, outputs, executionCount)
                // The updated notebook replaces the stored one before the lock is released, so the
                // next reader sees these outputs.
                lightFile.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, u)
                u
            }
            // Trust the new outputs before repainting.
            NotebookTrustManager.getInstance(project).trustLocalOutputs(originalFile, updated, outputs)
            // The repaint is queued to the EDT because this may run on a worker thread.
            ApplicationManager.getApplication().invokeLater {
                NotebookCellRefresher.refreshOutputs(editor)
            }
        }

        /**
         * Updates the missing-package banner, merges the outputs into a notebook derived from the
         * live buffer, trusts them, and commits the serialized notebook on the EDT.
         */
        internal fun persistRunOutputs(
            project: Project,
            editor: Editor,
            lightFile: LightVirtualFile,
            cellId: String?,
            cellIndex: Int,
            outputs: List<Output>,
            executionCount: Int?,
        ) {
            val originalFile = lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return
            val document = editor.document

            // A missing module in the outputs shows an install banner; otherwise any stale
            // banner is cleared.
            val missing = MissingModuleDetector.missingModule(outputs)
            // The package service and notifications are touched only on the EDT; notifications
            // refresh only when set or clear reports a change.
            ApplicationManager.getApplication().invokeLater {
                val svc = MissingPackageService.getInstance(project)
                val changed = if (missing != null) svc.set(originalFile, missing) else svc.clear(originalFile)
                if (changed) EditorNotifications.getInstance(project).updateNotifications(originalFile)
            }

            // Read the live document text so the derived notebook keeps in-flight source edits.
            val currentText = ReadAction.compute<String, Throwable> { document.text }
            // The baseline is read, derived, appended to and stored back under one monitor, so an
            // update for another cell running at the same time is not overwritten.
            val updated = synchronized(lightFile) {
                val baseline = lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY) ?: return
                val derived = try {
                    // derive builds a notebook from the current buffer text on top of the stored
                    // baseline.
                    VirtualDocument.derive(currentText, baseline)
                } catch (t: Throwable) {
                    // If the buffer can't be re-parsed, fall back to the baseline notebook so
                    // the outputs still persist; in-flight source edits are lost.
                    LOG.warn("RunCell: derive failed, falling back to baseline (cell sources will not persist): ${t.message}", t)
                    // The fallback keeps outputs and execution count even when the text cannot be
                    // parsed.
                    baseline
                }
                // Anchor on the cell that ran (id first, then the ordinal index).
                val targetIndex = resolveOutputTargetIndex(derived, cellId, cellIndex)
                // Append the run's outputs and execution count to that cell.
                val u = appendOutputsToCell(derived, targetIndex, outputs, executionCount)
                // The stored notebook is replaced before serializing, so any later run starts from
                // a model that includes these outputs.
                lightFile.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, u)
                u
            }
            // Serialization happens on this thread, outside the lock, before the EDT hop.
            val serialized = IpynbJson.write(updated)

            // Trust the new outputs; when that newly trusts the notebook, repaint every cell
            // after the commit instead of only the outputs.
            val newlyTrusted = NotebookTrustManager.getInstance(project)
                .trustLocalOutputs(originalFile, updated, outputs)

            ApplicationManager.getApplication().invokeLater {
                // The commit receives both the model and its JSON; the trailing lambda repaints
                // after the commit finishes.
                NotebookOutputCommitter.commit(
                    lightFile, originalFile, updated, serialized, editor,
                ) {
                    if (newlyTrusted) NotebookCellRefresher.refreshAll(editor)
                    else NotebookCellRefresher.refreshOutputs(editor)
                }
            }
            // Asks the variables view to refresh after every successful run.
            VariablesService.getInstance(project).fireRefresh()
        }

        /**
         * Ask to install `ipykernel` into [python]; installs it in the background, then reports
         * success or shows the install log.
         */
        private fun offerIpykernelInstall(project: Project, python: String) {
            // Called from an invokeLater block, so this modal dialog opens on the EDT.
            val choice = Messages.showYesNoDialog(
                project,
                "Can't start the kernel — ipykernel is not installed in:\n$python\n\nInstall it now (pip install ipykernel)?",
                "Run Cell", "Install", "Cancel", Messages.getQuestionIcon(),
            )
            if (choice != Messages.YES) return
            ProgressManager.getInstance().run(
                object : Task.Backgroundable(project, "Installing ipykernel", false) {
                    override fun run(indicator: ProgressIndicator) {
                        val res = IpykernelInstaller.install(python)
                        ApplicationManager.getApplication().invokeLater {
                            if (res.success) Messages.showInfoMessage(
                                project, "ipykernel installed — run the cell again.", "Run Cell",
                            ) else Messages.showErrorDialog(
                                project, "ipykernel install failed:\n${res.log}", "Run Cell",
                            )
                        }
                    }
                },
            )
        }

        /**
         * Builds a spec only when an interpreter is found; its argv launches ipykernel_launcher
         * with that interpreter.
         */
        private fun resolveKernelSpec(project: Project): KernelSpec? {
            val python = resolvePythonExecutable(project) ?: return null
            return KernelSpec(
                "python3",
                "Python 3",
                "python",
                listOf(python, "-m", "ipykernel_launcher", "-f", "{connection_file}"),
                emptyMap(),
                "",
            )
        }

        /**
         * Resolve the project's Python interpreter via [PythonInterpreterResolver]; null when no
         * interpreter is found.
         */
        private fun resolvePythonExecutable(project: Project): String? =
            PythonInterpreterResolver.resolve(project)
    }
}
