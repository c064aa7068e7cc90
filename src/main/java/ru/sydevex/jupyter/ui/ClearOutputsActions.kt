package ru.sydevex.jupyter.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookCleaner
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.platform.CellExecutionAnnotations
import ru.sydevex.jupyter.platform.NotebookCellRefresher

/**
 * Общая реализация «очистить выводы».
 *
 * <p>Текущий ноутбук выводится из текста редактора (при ошибке берётся сохранённый
 * исходный ноутбук), из него удаляются выводы, результат сохраняется в light-файле
 * и записывается в .ipynb; затем обновляются аннотации и ячейки редактора.</p>
 *
 * @param onlyCell номер ячейки для очистки одной ячейки, `null` — очистить весь ноутбук
 */
internal fun clearOutputs(ctx: NotebookActionContext.Ctx, editor: Editor, onlyCell: Int?) {
    // Snapshot the text on the calling thread; the background task works only from this copy.
    val documentText = editor.document.text
    val project = ctx.project
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Clearing outputs", false) {
        override fun run(indicator: ProgressIndicator) {
            val lightFile = ctx.lightFile
            // Locking on the light file keeps the read, clean and store of the baseline notebook
            // as one step for concurrent clears.
            val cleared = synchronized(lightFile) {
                val baseline = lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
                    ?: return@run
                // If the text cannot be turned into a notebook, clearing starts from the stored
                // baseline.
                val current = runCatching { VirtualDocument.derive(documentText, baseline) }
                    .getOrDefault(baseline)
                val next = if (onlyCell == null) NotebookCleaner.strip(current)
                           else NotebookCleaner.clearCell(current, onlyCell)
                // Nothing to clear: skip the write, the commit and the repaint.
                if (next == current) return@run
                lightFile.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, next)
                next
            }
            // Serialisation happens outside the lock.
            val bytes = IpynbJson.write(cleared)
            // The commit and the editor refresh run on the EDT.
            ApplicationManager.getApplication().invokeLater {
                NotebookOutputCommitter.commit(ctx.lightFile, ctx.originalFile, cleared, bytes, editor) {
                    CellExecutionAnnotations.get(editor)?.repaint()
                    NotebookCellRefresher.refreshAll(editor)
                }
            }
        }
    })
}
