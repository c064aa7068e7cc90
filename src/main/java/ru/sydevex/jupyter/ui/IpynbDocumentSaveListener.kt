package ru.sydevex.jupyter.ui

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.util.Key
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.AtomicNotebookSaver
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.NotebookSaveHooks
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.settings.JupyterProjectSettings

/**
 * Writes an `.ipynb` notebook back to disk when its in-memory Python document is saved.
 * A precomputed save stored under [PENDING_SAVE_KEY] is reused when it still matches the document.
 */
class IpynbDocumentSaveListener : FileDocumentManagerListener {

    /**
     * Precomputed save result. It stays valid only while the document text is unchanged and the
     * baseline notebook is the same object it was derived from.
     */
    data class PendingSave(
        val text: String,
        val baseline: Notebook,
        val bytes: ByteArray,
        val derived: Notebook,
    ) {
        /**
         * The baseline is compared by reference, so once a save replaces ORIGINAL_NOTEBOOK_KEY,
         * any older pending save is rejected even if the two notebooks are equal.
         */
        fun isUsableFor(currentText: String, currentBaseline: Notebook): Boolean =
            text == currentText && baseline === currentBaseline
    }

    override fun beforeDocumentSaving(document: Document) {
        // Only light files bound to an original file are written back. Other documents return
        // without doing anything.
        val file = FileDocumentManager.getInstance().getFile(document) as? LightVirtualFile ?: return
        val originalFile = file.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return

        // Serialize access to the notebook state stored on the light file.
        synchronized(file) {
            val originalNotebook = file.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY) ?: return

            val pending = file.getUserData(PENDING_SAVE_KEY)
            // One-shot: consume the key up-front so an exception below cannot strand a
            // stale pending state for the next save.
            file.putUserData(PENDING_SAVE_KEY, null)

            val updatedNotebook: Notebook
            val jsonBytes: ByteArray

            // If the pending save is missing or stale, the notebook is derived again from the
            // current text against the current baseline.
            if (pending != null && pending.isUsableFor(document.getText(), originalNotebook)) {
                updatedNotebook = pending.derived
                jsonBytes = pending.bytes
            } else {
                // Catch Throwable so any derive failure is reported to the user instead of escaping.
                updatedNotebook = try {
                    VirtualDocument.derive(document.getText(), originalNotebook = originalNotebook)
                } catch (e: Throwable) {
                    LOG.warn("ipynb derive failed for ${originalFile.path}: ${e.message}", e)
                    notifyUserOfSaveFailure(originalFile.path, "Parse failed: ${e.message}")
                    // Returning here leaves both the file on disk and the stored baseline
                    // unchanged.
                    return
                }
                jsonBytes = IpynbJson.write(updatedNotebook)
            }

            // Per-project opt-in. Reuses the derived notebook from above so only
            // preSave + re-serialize run here.
            val project = ProjectLocator.getInstance().guessProjectForFile(originalFile)
            // If no project is found, outputs are not stripped.
            val stripOnSave = project != null && JupyterProjectSettings.getInstance(project).stripOutputsOnSave
            // Stripped bytes only go to disk. The baseline stored below keeps the unstripped
            // notebook, outputs included.
            val bytesToWrite = if (stripOnSave) IpynbJson.write(NotebookSaveHooks.preSave(updatedNotebook, stripOutputsOnSave = true)) else jsonBytes

            // If the write fails, the baseline is not advanced, so the next save derives again
            // against the old baseline.
            if (!AtomicNotebookSaver.persistBytes(originalFile, bytesToWrite)) return

            file.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, updatedNotebook)
        }
    }

    private fun notifyUserOfSaveFailure(path: String, detail: String) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup(NOTIFICATION_GROUP_ID)
            .createNotification(
                "Jupyter notebook save failed",
                "$path\n\n$detail\n\nYour in-editor changes remain in the Document; the .ipynb on disk is NOT updated.",
                NotificationType.ERROR,
            )
            .notify(null)
    }

    companion object {
        private val LOG = Logger.getInstance(IpynbDocumentSaveListener::class.java)

        const val NOTIFICATION_GROUP_ID = "OpenIDE Jupyter"

        @JvmField
        val PENDING_SAVE_KEY: Key<PendingSave> = Key.create("openide.ipynb.pendingSave")
    }
}
