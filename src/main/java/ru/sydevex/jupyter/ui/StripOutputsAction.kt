/*
 * Removes cell outputs from a notebook along one of two paths. When the editor shows a light file
 * bound to the target .ipynb, the live editor text is merged over the stored baseline on the EDT,
 * the stripped result becomes the new baseline, and the cells are refreshed and saved. Otherwise
 * the file's bytes are parsed and stripped on a pooled thread, and only the save runs on the EDT.
 * resolveIpynb supplies the target for both update and actionPerformed.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

import ru.sydevex.jupyter.ipynb.AtomicNotebookSaver
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookCleaner
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.platform.NotebookCellRefresher

/**
 * Strip outputs from the current notebook file.
 */
class StripOutputsAction : AnAction(), DumbAware {
    companion object {
        private val LOG = Logger.getInstance(StripOutputsAction::class.java)
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = JupyterLicense.isActive() && resolveIpynb(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        if (!JupyterLicense.requireActive(project)) return
        val file = resolveIpynb(e) ?: return

        // When the current editor shows a light copy bound to this file, strip the live document on
        // the EDT; otherwise strip the file on disk off the EDT.
        val currentEditor = e.getData(CommonDataKeys.EDITOR)
        // The light file counts only if its ORIGINAL_FILE_KEY names this same file; when
        // resolveIpynb fell back to VIRTUAL_FILE, this is null and the disk path runs.
        val boundLight = (currentEditor?.virtualFile as? LightVirtualFile)
            ?.takeIf { it.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) == file }
        // currentEditor is checked again so the compiler treats it as non-null inside the lambda.
        if (boundLight != null && currentEditor != null) {
            // The baseline is read when the task runs and overlaid with the live editor text.
            ApplicationManager.getApplication().invokeLater {
                // Locking the light file makes this read-modify-write of ORIGINAL_NOTEBOOK_KEY
                // exclusive with other blocks that lock it, such as TrustNotebookAction's read.
                synchronized(boundLight) {
                    // If the baseline is gone by the time the task runs, nothing is stripped and
                    // no message is shown.
                    val baseline = boundLight.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
                        ?: return@invokeLater
                    // If the text fails to derive, the stored baseline is used instead, so unsaved
                    // edits are then left out of what gets stripped.
                    val current = runCatching {
                        VirtualDocument.derive(currentEditor.document.text, baseline)
                    }.getOrDefault(baseline)
                    if (!NotebookCleaner.hasOutputs(current)) {
                        JupyterNotifier.info(project, "Strip outputs", "${file.name}: no outputs to strip.")
                        return@invokeLater
                    }
                    // The count comes from the unstripped notebook; for example, 3 cells with
                    // output out of 10 gives "cleared outputs from 3 cell(s)".
                    val cleared = NotebookCleaner.outputCellCount(current)
                    val stripped = NotebookCleaner.strip(current)
                    // Store the stripped notebook as the baseline before refreshing the editor and saving.
                    boundLight.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, stripped)
                    // A disposed editor skips the refresh, but saving still happens; refresh
                    // errors are logged and do not stop the save.
                    if (!currentEditor.isDisposed) {
                        runCatching { NotebookCellRefresher.refreshAll(currentEditor) }
                            .onFailure { LOG.warn("Strip outputs: editor refresh failed; persisting anyway", it) }
                    }
                    // A success notice appears only when persist returns true; a false result
                    // shows nothing here.
                    if (AtomicNotebookSaver.persist(file, stripped)) {
                        JupyterNotifier.info(project, "Strip outputs", "${file.name}: cleared outputs from $cleared cell(s).")
                    }
                }
            }
            return
        }
        // No bound editor: parse and strip the file on a pooled thread.
        ApplicationManager.getApplication().executeOnPooledThread {
            // Any read or parse exception becomes null and is reported as a warning rather than
            // thrown.
            val nb = runCatching { IpynbJson.parse(file.contentsToByteArray()) }.getOrNull()
            if (nb == null) {
                LOG.warn("Strip outputs: ${file.path} did not parse as a notebook; skipped")
                JupyterNotifier.warn(project, "Strip outputs", "${file.name} is not a valid notebook — skipped.")
                return@executeOnPooledThread
            }
            if (!NotebookCleaner.hasOutputs(nb)) {
                JupyterNotifier.info(project, "Strip outputs", "${file.name}: no outputs to strip.")
                return@executeOnPooledThread
            }
            val cleared = NotebookCleaner.outputCellCount(nb)
            val stripped = NotebookCleaner.strip(nb)
            // Serialising stays on the pooled thread, so the EDT task only writes the bytes.
            val bytes = IpynbJson.write(stripped)
            // Saving and the notification run on the EDT.
            ApplicationManager.getApplication().invokeLater {
                // As on the other path, a failed save produces no notice here.
                if (AtomicNotebookSaver.persistBytes(file, bytes)) {
                    JupyterNotifier.info(project, "Strip outputs", "${file.name}: cleared outputs from $cleared cell(s).")
                }
            }
        }
    }

    /** Resolve the .ipynb file the action targets: open notebook editor, else a selected local .ipynb. */
    private fun resolveIpynb(e: AnActionEvent): VirtualFile? {
        val currentEditor = e.getData(CommonDataKeys.EDITOR)
        val currentFile = currentEditor?.virtualFile as? LightVirtualFile
        // A bound light file in the editor takes priority over the selected file, which matches
        // the branch actionPerformed takes first.
        currentFile?.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)?.let { return it }
        // The extension is compared case-sensitively, so "NB.IPYNB" is rejected, and non-local
        // files are skipped.
        e.getData(CommonDataKeys.VIRTUAL_FILE)
            ?.takeIf { it.extension == "ipynb" && it.isInLocalFileSystem }
            ?.let { return it }
        return null
    }
}
