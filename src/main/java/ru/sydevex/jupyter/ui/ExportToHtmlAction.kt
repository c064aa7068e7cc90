/*
 * Converts a local .ipynb notebook into an HTML file alongside it. update shows the action only
 * while the license is active and the selected file is a local, non-directory .ipynb.
 * actionPerformed re-checks the license, saves open documents, then passes runConversion a lambda
 * that parses the notebook bytes and returns the rendered HTML as UTF-8.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileDocumentManager

import kotlin.text.Charsets

import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.output.NotebookHtmlExporter

/** Exports a notebook's HTML into a sibling .html file. */
class ExportToHtmlAction : AnAction() {
    /**
     * update is then called on a background thread, not the EDT.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val f = e.getData(CommonDataKeys.VIRTUAL_FILE)
        e.presentation.isEnabledAndVisible = JupyterLicense.isActive() &&
            f != null && !f.isDirectory && f.extension == "ipynb" && f.isInLocalFileSystem
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        if (!JupyterLicense.requireActive(project)) return
        val ipynb = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
        // Writes unsaved editor changes to disk before the conversion starts.
        FileDocumentManager.getInstance().saveAllDocuments()
        runConversion(project, "Export to HTML", ipynb, "${ipynb.nameWithoutExtension}.html") { bytes ->
            val notebook = IpynbJson.parse(bytes)
            NotebookHtmlExporter.export(notebook, ipynb.nameWithoutExtension, isNotebookTrusted(notebook)).toByteArray(Charsets.UTF_8)
        }
    }
}
