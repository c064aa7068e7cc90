package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware

import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.platform.NotebookCellRefresher
import ru.sydevex.jupyter.security.NotebookTrustManager

/**
 * "Trust Notebook" — flips the opened notebook to fully trusted.
 *
 * The action is enabled only when the current notebook's digest is not yet trusted.
 * Once trusted it disables itself.
 */
class TrustNotebookAction : AnAction(), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e)
        val project = e.project
        // Enabled only while the current notebook's digest is not trusted.
        e.presentation.isEnabledAndVisible = ctx != null && project != null &&
            !NotebookTrustManager.getInstance(project).isDigestTrusted(ctx.originalFile.url)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // Locked on the same object the strip action uses for this key, so the baseline is not
        // read while it is being replaced.
        val loaded = synchronized(ctx.lightFile) {
            ctx.lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
        } ?: return
        // The notebook trusted is the one the editor shows, unsaved edits included; if derivation
        // fails the stored baseline is used.
        val displayed = runCatching { VirtualDocument.derive(editor.document.text, loaded) }.getOrDefault(loaded)
        // Trust off the EDT; if anything changed, refresh the editor on the EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            val trusted = NotebookTrustManager.getInstance(ctx.project)
                .trustWholeNotebook(ctx.originalFile, displayed)
            // A false result from trustWholeNotebook leaves the editor unrefreshed.
            if (trusted) {
                ApplicationManager.getApplication().invokeLater {
                    // The editor may have closed while trust ran off the EDT.
                    if (!editor.isDisposed) NotebookCellRefresher.refreshAll(editor)
                }
            }
        }
    }
}
