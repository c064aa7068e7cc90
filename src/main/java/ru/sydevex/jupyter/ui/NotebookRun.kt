package ru.sydevex.jupyter.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.NotebookCleaner
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.appendOutputsToCell
import ru.sydevex.jupyter.kernel.resolveOutputTargetIndex
import ru.sydevex.jupyter.platform.CellExecutionAnnotations
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellRefresher
import ru.sydevex.jupyter.security.NotebookTrustManager
import ru.sydevex.jupyter.vars.VariablesService

/**
 * Shared scaffolding backing the **Run All** / **Restart and Run All** actions:
 * resolves the [ExecutionTarget], runs the cells and commits their outputs.
 */
object NotebookRun {
    private val LOG = Logger.getInstance(NotebookRun::class.java)

    /**
     * Run [codeCells] on a background kernel against the light file's virtual document,
     * storing each (possibly partial) result on the light file and finally committing
     * the notebook via [NotebookOutputCommitter].
     */
    fun runCellsInBackground(
        ctx: NotebookActionContext.Ctx,
        editor: Editor,
        codeCells: List<NotebookCellInfo>,
        title: String,
        restartFirst: Boolean = false,
    ) {
        // With no code cells, no background task or kernel is started.
        if (codeCells.isEmpty()) {
            Messages.showInfoMessage(ctx.project, "No code cells to run.", title)
            return
        }
        // Ask for the restart confirmation up-front, before the background task starts.
        if (restartFirst && !confirmSharedKernelRestart(ctx.project, ctx.originalFile, title)) return

        // Reads each cell's text on the calling thread; the result is not kept.
        codeCells.forEach { it.contentText }

        // The task can be cancelled; the loop checks for cancellation only between cells, so a
        // running cell is never interrupted here.
        ProgressManager.getInstance().run(object : Task.Backgroundable(ctx.project, title, true) {
            override fun run(indicator: ProgressIndicator) {
                val target = ExecutionTarget.resolveOrReport(
                    ctx.project, ctx.originalFile, title,
                    noInterpreterMessage = "No Python executable found — install Python or set SDK.",
                    kernelSpec = { NotebookActionContext.defaultKernelSpec(ctx.project) },
                ) ?: return
                try {
                    if (restartFirst) target.restart() else target.ensureAlive()
                } catch (ce: com.intellij.openapi.progress.ProcessCanceledException) {
                    // Rethrown so that a cancellation ends the task instead of being reported as a
                    // kernel start failure.
                    throw ce
                } catch (e: Throwable) {
                    LOG.warn("$title: kernel start failed", e)
                    // This runs on a background thread, so the dialog is shown later on the EDT.
                    com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog(ctx.project, "Kernel start failed: ${e.message}", title)
                    }
                    return
                }
                KernelStatusBarWidget.refresh(ctx.project)

                val annotations = CellExecutionAnnotations.get(editor)
                // Reading the document off the EDT needs a read action.
                val initialNotebookText = com.intellij.openapi.application.ReadAction.compute<String, Throwable> { editor.document.text }
                // Reads and writes of ORIGINAL_NOTEBOOK_KEY are synchronized on the light file so
                // they cannot interleave.
                var notebook = synchronized(ctx.lightFile) {
                    val original = ctx.lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
                        ?: return
                    // If the buffer cannot be derived, the stored notebook is used. On restart,
                    // the stripped notebook is stored right away.
                    runCatching { VirtualDocument.derive(initialNotebookText, original) }.getOrDefault(original).let { notebook ->
                        if (restartFirst) NotebookCleaner.strip(notebook).also { ctx.lightFile.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, it) }
                        else notebook
                    }
                }
                // Stable Jupyter cell ids, captured once, so each partial commit can
                // re-derive an up-to-date insertion index from the live editor buffer.
                val cellIds = codeCells.map { notebook.cells.getOrNull(it.ordinal)?.id }
                val trustedOutputs = mutableListOf<Output>()

                // The loop stops on cancellation, on a result that is not Done, or after a cell
                // that produced an error.
                for ((idx, c) in codeCells.withIndex()) {
                    if (indicator.isCanceled) break
                    // Progress is set before the cell runs. For example, the second of four cells
                    // shows 1/4 = 0.25.
                    indicator.fraction = idx.toDouble() / codeCells.size
                    indicator.text = "Running cell ${c.ordinal} (${idx + 1}/${codeCells.size})…"
                    annotations?.setRunning(c.ordinal, true)
                    val outcome = try {
                        target.execute(c.contentText)
                    } finally {
                        // The running mark is cleared even if execute throws.
                        annotations?.setRunning(c.ordinal, false)
                    }
                    // Results that are not Done are neither stored nor trusted.
                    if (outcome !is CellRun.Done) break

                    trustedOutputs += outcome.outputs
                    // Re-read the live editor buffer, then store this cell's outputs
                    // on the light file before the next cell runs.
                    val liveNotebookText = com.intellij.openapi.application.ReadAction.compute<String, Throwable> { editor.document.text }
                    notebook = synchronized(ctx.lightFile) {
                        // If the key has been cleared, the previous snapshot is used as the base.
                        val base = ctx.lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY) ?: notebook
                        runCatching { VirtualDocument.derive(liveNotebookText, base) }.getOrDefault(base).let { derived ->
                            val targetIndex = resolveOutputTargetIndex(derived, cellIds[idx], c.ordinal)
                            appendOutputsToCell(derived, targetIndex, outcome.outputs, outcome.executionCount)
                                .also { ctx.lightFile.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, it) }
                        }
                    }
                    // The error's outputs are already stored; the remaining cells are skipped.
                    if (outcome.outputs.any { it is Output.Error }) break
                }

                // Final snapshot, serialized off the EDT.
                val finalNotebook = notebook
                // Only outputs produced by this run are marked as trusted.
                NotebookTrustManager.getInstance(ctx.project).trustLocalOutputs(
                    ctx.originalFile,
                    finalNotebook,
                    trustedOutputs,
                )
                val bytes = IpynbJson.write(finalNotebook)
                // Commit the executed outputs on the EDT via the shared committer.
                com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater {
                    NotebookOutputCommitter.commit(ctx.lightFile, ctx.originalFile, finalNotebook, bytes, editor) {
                        NotebookCellRefresher.refreshAll(editor)
                        annotations?.repaint()
                    }
                }
                // Called whether or not every cell ran.
                VariablesService.getInstance(ctx.project).fireRefresh()
            }
        })
    }

}
