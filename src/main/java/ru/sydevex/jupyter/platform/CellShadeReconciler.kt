package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

/**
 * Document hook: whenever an edit inserts or removes a newline, asks every
 * notebook cell to check and rebuild its inlays, so cell shading follows
 * the changed line layout.
 */
class CellShadeReconciler(private val editor: EditorImpl) : Disposable {

    fun install() {
        Disposer.register(editor.disposable, this)
        // The listener is registered with this object as its disposable, so it is removed once
        // this object is disposed.
        editor.document.addDocumentListener(
            object : PrioritizedDocumentListener {
                override fun getPriority(): Int = 200
                override fun documentChanged(event: DocumentEvent) {
                    if (editor.isDisposed) return
                    // Only edits that add or remove a newline can move cell lines.
                    val nl = '\n'
                    // Both fragments are checked: typing Enter adds '\n' to newFragment, and
                    // deleting a line break leaves it only in oldFragment.
                    if (nl !in event.newFragment && nl !in event.oldFragment) {
                        return
                    }
                    reconcile()
                }
            },
            this,
        )
    }

    /**
     * Best-effort: rebuilds every cell's inlays; failures are only logged
     * at debug level.
     */
    private fun reconcile() {
        val manager = NotebookCellInlayManager.get(editor) ?: return
        // Reading the cell list may throw while the manager is not ready. The whole pass is then
        // skipped until the next newline edit.
        val cells = try {
            manager.cells
        } catch (t: Throwable) {
            if (LOG.isDebugEnabled) {
                LOG.debug("cells not ready for shade reconcile: ${t.message}")
            }
            return
        }
        // Each cell is isolated, so one failing rebuild does not stop the rest.
        cells.forEach { cell ->
            runCatching { cell.checkAndRebuildInlays() }.onFailure { t ->
                if (LOG.isDebugEnabled) {
                    LOG.debug("shade reconcile skipped for ordinal ${cell.intervalOrNull?.ordinal}: ${t.message}")
                }
            }
        }
        if (LOG.isDebugEnabled) {
            LOG.debug("shade highlighters reconciled across ${cells.size} cells")
        }
    }

    /**
     * Holds no resources; it exists only as the parent of the document listener.
     */
    override fun dispose() {}

    private companion object {
        val LOG = Logger.getInstance(CellShadeReconciler::class.java)
    }
}
