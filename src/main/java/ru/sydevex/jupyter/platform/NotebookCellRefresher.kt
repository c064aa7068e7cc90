package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor

/**
 * Re-renders the notebook editor's cell outputs (and rendered markdown) through the
 * notebook's own inlay manager.
 */
object NotebookCellRefresher {

    private val LOG = Logger.getInstance(NotebookCellRefresher::class.java)

    /**
     * Re-paints cell outputs by driving the notebook's inlay manager
     * ([NotebookCellInlayManager.updateAllOutputs]); logs a warning if the editor has none.
     */
    fun refreshOutputs(editor: Editor) {
        // Without an inlay manager the editor renders no outputs, so warn and skip instead of
        // failing.
        val manager = NotebookCellInlayManager.get(editor)
        if (manager == null) {
            LOG.warn("OpenIDE-Jupyter refresh: manager missing — outputs won't render")
            return
        }
        LOG.debug("OpenIDE-Jupyter refresh: updateAllOutputs (cells=${manager.cells.size})")
        manager.updateAllOutputs()
    }

    /** Refreshes rendered markdown, then all cell outputs. */
    fun refreshAll(editor: Editor) {
        // Rendered markdown is refreshed before the outputs.
        MarkdownCellRenderer.refreshFor(editor)

        // The markdown refresh above runs even when the manager is missing; only the output step
        // is skipped.
        val manager = NotebookCellInlayManager.get(editor)
        if (manager == null) {
            LOG.warn("OpenIDE-Jupyter refresh: manager missing — refreshAll is a no-op")
            return
        }
        LOG.debug("OpenIDE-Jupyter refresh: updateAllOutputs cells=${manager.cells.size}")
        manager.updateAllOutputs()
    }
}
