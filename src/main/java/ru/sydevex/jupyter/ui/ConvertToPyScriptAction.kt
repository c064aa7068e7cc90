/*
 * Shows a menu action only when the selected file is a local notebook and the license is active.
 * When run, it saves all documents and asks runConversion for a sibling file named after the
 * notebook with a `.py` extension, for example `analysis.ipynb` → `analysis.py`. The lambda it
 * passes turns notebook bytes into percent-format text.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypeManager
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.PercentConverter
import ru.sydevex.jupyter.license.JupyterLicense

/**
 * "Convert to Python Script" — сохраняет все документы и записывает рядом
 * с блокнотом `.py`-файл в percent-формате (`# %%`).
 */
class ConvertToPyScriptAction : AnAction() {

    // update() only reads VIRTUAL_FILE, so it can run in the background.
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    /**
     * Both the license and the file checks must pass; a folder, a non-notebook or a non-local
     * notebook hides the entry.
     */
    override fun update(e: AnActionEvent) {
        val f = e.getData(CommonDataKeys.VIRTUAL_FILE)
        e.presentation.isEnabledAndVisible =
            JupyterLicense.isActive() && f != null && !f.isDirectory &&
            f.extension == "ipynb" && f.isInLocalFileSystem
        // Show the Python file type icon.
        e.presentation.icon = FileTypeManager
            .getInstance().getFileTypeByExtension("py").icon
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        if (!JupyterLicense.requireActive(project)) return
        val ipynb = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return

        // Writes unsaved editor changes to disk first, so the notebook's file contents match what
        // the editor shows when conversion starts.
        FileDocumentManager.getInstance().saveAllDocuments()

        runConversion(project, "Convert to Python Script", ipynb, "${ipynb.nameWithoutExtension}.py") { bytes ->
            val notebook = IpynbJson.parse(bytes)
            // The script is always encoded as UTF-8, whatever charset the notebook file uses.
            PercentConverter.toPercent(notebook).toByteArray(Charsets.UTF_8)
        }
    }
}
