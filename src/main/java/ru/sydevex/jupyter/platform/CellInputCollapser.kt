/*
 * Folds the body lines of code cells whose source is marked hidden. install reads the notebook
 * stored on the editor's light file and matches each code-cell interval from
 * NotebookCellInfoResolver to a cell by its ordinal. It turns the hidden ones into document offset
 * ranges. All folds are made in one batch while bounds updates are postponed, and the postponed
 * updates run afterwards even if folding throws.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.ui.providers.bounds.JupyterBoundsChangeNotifier
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile

import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.CellDisplayMetadata
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/**
 * Folds the input of every code cell whose source is marked hidden in the original
 * [Notebook]. Folding is per [EditorImpl] instance, so it is applied from the
 * notebook bound to the editor's file.
 */
class CellInputCollapser(private val editor: EditorImpl) {
    companion object {
        private val LOG = Logger.getInstance(CellInputCollapser::class.java)
        private const val PLACEHOLDER = " \u2335 input hidden "
    }

    fun install() {
        val notebook = resolveNotebook() ?: return
        val doc = editor.document
        val intervals = NotebookCellInfoResolver.intervalsOrNull(doc) ?: return
        val ranges = intervals
            .filter { it.type == CellType.CODE }
            .mapNotNull { interval ->
                val cell = notebook.cells.getOrNull(interval.ordinal) as? Cell.Code ?: return@mapNotNull null
                if (!CellDisplayMetadata.sourceHidden(cell)) return@mapNotNull null
                val firstBody = interval.lines.first + 1
                val lastLine = interval.lines.last
                // Skips cells with only one line (firstBody > lastLine) and intervals that run
                // past the document's last line.
                if (firstBody < 0 || lastLine > doc.lineCount - 1 || firstBody > lastLine) return@mapNotNull null
                val start = doc.getLineStartOffset(firstBody)
                val end = doc.getLineEndOffset(lastLine)
                // A body of only empty lines gives end == start, which leaves no text to fold.
                if (end <= start) null else (start to end)
            }
        if (ranges.isEmpty()) return

        // If the notifier lookup fails, this is null and the folds are created without postponing.
        val boundsHandler = runCatching { JupyterBoundsChangeNotifier.get(editor) }.getOrNull()
        boundsHandler?.postponeUpdates()
        val foldingModel = editor.foldingModel
        try {
            foldingModel.runBatchFoldingOperation {
                for ((start, end) in ranges) {
                    // The safe call skips any region the model declines to create.
                    val region = foldingModel.createFoldRegion(start, end, PLACEHOLDER, null, false)
                    region?.isExpanded = false
                }
            }
        } catch (t: Throwable) {
            LOG.warn("CellInputCollapser: failed to fold hidden inputs: ${t.message}", t)
        } finally {
            boundsHandler?.performPostponed()
        }
    }

    private fun resolveNotebook(): Notebook? {
        // Only a LightVirtualFile carries the bound notebook; any other file makes install do
        // nothing.
        val file = FileDocumentManager.getInstance().getFile(editor.document) as? LightVirtualFile
            ?: return null
        return file.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
    }
}
