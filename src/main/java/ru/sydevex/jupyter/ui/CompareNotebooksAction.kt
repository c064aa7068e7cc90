/*
 * Opens a read-only side-by-side diff of two selected notebooks. Both update and actionPerformed
 * check the license and the selectedNotebooks filter. Files are read and cleaned on a pooled
 * thread. Only the error dialog and the diff viewer are created back on the UI thread through
 * invokeLater.
 */
package ru.sydevex.jupyter.ui

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.NotebookCleaner
import ru.sydevex.jupyter.license.JupyterLicense

/**
 * Side-by-side diff between two `.ipynb` files.
 *
 * Both sides go through [NotebookCleaner.toDiffText], so outputs and
 * execution counts are excluded from the comparison.
 *
 * Enabled when exactly two local `.ipynb` files are selected; IntelliJ&rsquo;s
 * stock diff viewer renders the outcome.
 */
class CompareNotebooksAction : AnAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
        // Runs on a background thread. If three files are selected and only two are local .ipynb
        // files, the filter leaves two and the action is still shown.
        e.presentation.isEnabledAndVisible =
            JupyterLicense.isActive() && selectedNotebooks(e).size == 2
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        if (!JupyterLicense.requireActive(project)) return
        val files = selectedNotebooks(e)
        // The selection is read again at invocation, so the count is checked here instead of
        // relying on what update saw.
        if (files.size != 2) return
        // Left and right follow the order of the filtered selection array.
        val left = files[0]
        val right = files[1]

        // Reading file contents and parsing them run off the UI thread, and nothing touches the UI
        // until invokeLater.
        ApplicationManager.getApplication().executeOnPooledThread {
            val leftText = cleanText(left)
            val rightText = cleanText(right)
            // A failure in either file gives one general error dialog, and only the log written by
            // cleanText says which file failed.
            if (leftText == null || rightText == null) {
                ApplicationManager.getApplication().invokeLater {
                    Messages.showErrorDialog(
                        project,
                        "One of the files is not a valid notebook.",
                        "Compare Notebooks",
                    )
                }
                return@executeOnPooledThread
            }
            ApplicationManager.getApplication().invokeLater {
                val cf = DiffContentFactory.getInstance()
                val leftContent = cf.create(project, leftText)
                val rightContent = cf.create(project, rightText)
                // Wrapped in runCatching so that a failure to mark the documents read-only still
                // lets the diff open.
                runCatching {
                    (leftContent.document).setReadOnly(true)
                    (rightContent.document).setReadOnly(true)
                }
                val request = SimpleDiffRequest(
                    "Notebook Diff — clean source, outputs & execution counts excluded",
                    leftContent,
                    rightContent,
                    "${left.name} (read-only)",
                    "${right.name} (read-only)",
                )
                DiffManager.getInstance().showDiff(project, request)
            }
        }
    }

    /** Returns the cleaned text or `null` if the file does not parse / read. */
    private fun cleanText(file: VirtualFile): String? = runCatching {
        val nb = IpynbJson.parse(file.contentsToByteArray())
        NotebookCleaner.toDiffText(nb)
    }.onFailure {
        // Any exception from reading or parsing is logged and turned into null, which
        // actionPerformed reports as an invalid notebook.
        LOG.warn("Compare notebooks: ${file.path} did not parse", it)
    }.getOrNull()

    private fun selectedNotebooks(e: AnActionEvent): List<VirtualFile> {
        val all = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return emptyList()
        // Non-local files are dropped, and the extension match is case-sensitive, so a file named
        // NB.IPYNB is excluded.
        return all.filter { it.extension == "ipynb" && it.isInLocalFileSystem }
    }

    companion object {
        private val LOG: Logger = Logger.getInstance(CompareNotebooksAction::class.java)
    }
}
