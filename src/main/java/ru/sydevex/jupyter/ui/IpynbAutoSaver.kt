/*
 * Debounces edits to a notebook document and then saves it. install registers a listener, owned by
 * parent, that restarts a Swing-thread Alarm on each change. When the alarm fires, flush snapshots
 * the text on the EDT, derives the notebook on a pooled thread and stores a PendingSave on the
 * backing LightVirtualFile. saveOnEdt then saves the document inside a write action.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.Alarm

import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument

/**
 * Idle-flush writer for an open `.ipynb` editor.
 *
 * After [IDLE_MS] of no document changes the notebook serialization is
 * computed off the EDT and stored as a pending save for
 * [IpynbDocumentSaveListener] under the file's monitor; the document is
 * then saved on the EDT.
 */
class IpynbAutoSaver(
    private val document: Document,
    private val parent: Disposable,
) {
    /**
     * Requests run on the EDT, so flush starts there and may read document.text; disposing parent
     * cancels pending requests.
     */
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, parent)

    fun install() {
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Cancelling before re-adding means only the last edit counts: edits at 0 ms and
                // 300 ms give a single flush at 700 ms.
                alarm.cancelAllRequests()
                alarm.addRequest({ flush() }, IDLE_MS)
            }
        }, parent)
    }

    private fun flush() {
        val light = FileDocumentManager.getInstance().getFile(document) as? LightVirtualFile
        if (light == null) {
            // Not a light-file backing: save the document directly.
            saveOnEdt()
            return
        }
        val text = document.text
        ApplicationManager.getApplication().executeOnPooledThread {
            // Locks the light file so that storing the pending save cannot interleave with other
            // code holding the same monitor.
            synchronized(light) {
                val original = light.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
                if (original != null) {
                    // If there is no original notebook or deriving fails, no pending save is
                    // stored, yet the document is still saved below.
                    val nb = runCatching { VirtualDocument.derive(text, original) }.getOrNull()
                    if (nb != null) {
                        light.putUserData(
                            IpynbDocumentSaveListener.PENDING_SAVE_KEY,
                            IpynbDocumentSaveListener.PendingSave(text, original, IpynbJson.write(nb), nb),
                        )
                    }
                }
            }
            saveOnEdt()
        }
    }

    private fun saveOnEdt() {
        // nonModal defers the save until no modal dialog is open, and saveDocument is wrapped in a
        // write action on the EDT.
        ApplicationManager.getApplication().invokeLater(
            {
                ApplicationManager.getApplication().runWriteAction {
                    FileDocumentManager.getInstance().saveDocument(document)
                }
            },
            ModalityState.nonModal(),
        )
    }

    companion object {
        private const val IDLE_MS = 400
    }
}
