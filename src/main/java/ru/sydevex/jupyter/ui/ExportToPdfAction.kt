package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem

import java.io.File

import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.output.NotebookHtmlExporter
import ru.sydevex.jupyter.platform.NotebookPdfExporter

/**
 * Renders the notebook to HTML as [ExportToHtmlAction] does, then prints that HTML to a sibling
 * PDF through [NotebookPdfExporter].
 *
 * Rendering runs on a background task; printing is handed back to the EDT. A notebook that can't
 * be rendered ends with an error dialog.
 */
class ExportToPdfAction : AnAction() {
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

        // JCEF support is checked first, so an IDE without it never shows the overwrite prompt and
        // never saves documents.
        if (!NotebookPdfExporter.isSupported()) {
            Messages.showErrorDialog(project, "PDF export needs the JCEF browser, which isn't available in this IDE.", "Export to PDF")
            return
        }

        // Sibling rule, matching the HTML export's: drop the file where you can reach it.
        val dir = ipynb.parent?.path ?: return
        val target = File(dir, "${ipynb.nameWithoutExtension}.pdf")
        // Checked here, not after rendering — a declined overwrite shouldn't cost a rendering pass.
        if (target.exists()) {
            val choice = Messages.showYesNoDialog(project,
                "“${target.name}” already exists. Overwrite it?", "File Already Exists",
                "Overwrite", "Cancel", Messages.getWarningIcon())
            // Anything but YES cancels, including closing the dialog.
            if (choice != Messages.YES) return
        }
        // Saving happens after the overwrite check and before the background read, so
        // contentsToByteArray sees the latest edits.
        FileDocumentManager.getInstance().saveAllDocuments()

        // The false argument makes this task non-cancellable.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Exporting to PDF", false) {
            override fun run(indicator: ProgressIndicator) {
                val html = runCatching {
                    val bytes = ipynb.contentsToByteArray()
                    val notebook = IpynbJson.parse(bytes)
                    NotebookHtmlExporter.export(notebook, ipynb.nameWithoutExtension, isNotebookTrusted(notebook))
                }.getOrElse { err ->
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog(project, "Could not render ${ipynb.name}: ${err.message}", "Export to PDF")
                    }
                    // Read, parse and render failures all end here, and the PDF printing step is
                    // skipped.
                    return
                }
                // Printing is started on the EDT.
                ApplicationManager.getApplication().invokeLater {
                    // The callback reports ok = false when the PDF couldn't be written; only an ok
                    // result opens the file.
                    NotebookPdfExporter.export(html, target.absolutePath, project) { ok ->
                        if (ok) {
                            // The refresh lets the VFS see the newly written file; a null result
                            // just skips opening the editor.
                            val vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(target)
                            JupyterNotifier.info(project, "Export to PDF", "Wrote ${target.name}.")
                            // Show it — a PDF link buried in a notification is easy to miss.
                            vf?.let { FileEditorManager.getInstance(project).openFile(it, true) }
                        } else {
                            JupyterNotifier.error(project, "Export to PDF", "Failed to write ${target.name}.")
                        }
                    }
                }
            }
        })
    }
}
