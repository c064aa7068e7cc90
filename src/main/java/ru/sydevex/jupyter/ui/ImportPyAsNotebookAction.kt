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
 * Converts a `# %%`-annotated `.py` file into a sibling `.ipynb`.
 * [PercentConverter] turns the cell markers into notebook cells without
 * executing anything; the result is migrated to nbformat 4.5 and
 * serialized through [IpynbJson.write].
 */
class ImportPyAsNotebookAction : AnAction() {

    /**
     * update only reads the selected file's properties and the license state, so it can run on a
     * background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val vf = e.getData(CommonDataKeys.VIRTUAL_FILE)
        // Only a single local .py file qualifies; directories and files outside the local file
        // system never enable the action.
        e.presentation.isEnabledAndVisible = JupyterLicense.isActive() &&
            vf != null && !vf.isDirectory &&
            vf.extension == "py" && vf.isInLocalFileSystem
        // The output file does not exist yet, so show the registered ipynb type's icon.
        e.presentation.icon =
            FileTypeManager.getInstance().getFileTypeByExtension("ipynb").icon
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        if (!JupyterLicense.requireActive(project)) return
        val vf = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
        // Flush every open editor first so the file's bytes on disk include edits not yet saved.
        FileDocumentManager.getInstance().saveAllDocuments()
        runConversion(
            project = project,
            title = "Import as Notebook",
            source = vf,
            targetName = vf.nameWithoutExtension + ".ipynb",
        ) { bytes ->
            val nb = PercentConverter.fromPercent(bytes.toString(Charsets.UTF_8))
            // Migrate before writing so the written notebook is in nbformat 4.5 whatever the
            // converter produced.
            IpynbJson.write(IpynbJson.migrateToNbformat45(nb))
        }
    }
}
