/*
 * Turns one notebook cell interval into the list of output keys to render for it. Only code
 * intervals are looked at: the `Notebook` is read from the `LightVirtualFile`'s user data, and the
 * cell is picked by the interval's ordinal. Each output of that cell becomes a
 * `JupyterOutputDataKey` carrying a trust flag. The flag comes from a predicate that
 * `NotebookTrustQuery` builds fresh on every call. A missing notebook is the only case that
 * returns null; every other skip returns an empty list.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.CellDisplayMetadata
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/**
 * Отдаёт ключи outputs для Code-ячейки из [Notebook], привязанного к `LightVirtualFile`.
 *
 * Trust-флаг каждого output берётся из [NotebookTrustQuery] на каждый вызов,
 * чтобы подхватить свежее состояние.
 */
@Suppress("UnstableApiUsage")
class JupyterOutputExtractor : NotebookOutputDataKeyExtractor {
    override fun extract(
        project: Project,
        file: VirtualFile,
        interval: NotebookCellLines.Interval,
    ): List<NotebookOutputDataKey>? {
        // Non-code intervals get an empty list, not null, so null stays reserved for the case
        // where the notebook cannot be found.
        if (interval.type != CellType.CODE) {
            // The debug guard keeps the message string from being built when debug logging is off.
            if (LOG.isDebugEnabled) {
                LOG.debug("OpenIDE-Jupyter extractor: skip — non-code cell ord=${interval.ordinal} type=${interval.type}")
            }
            return emptyList()
        }

        val notebook = resolveNotebook(file)
        if (notebook == null) {
            LOG.warn("OpenIDE-Jupyter extractor: no Notebook on LightVirtualFile — outputs won't render. Key lookup failed.")
            // The null return happens only here, when the file carries no bound `Notebook`.
            return null
        }

        // The interval ordinal is used directly as an index into `notebook.cells`. An ordinal past
        // the end (say 5 with 3 cells) or a non-code cell there gives null, and the method returns
        // an empty list.
        val codeCell = notebook.cells.getOrNull(interval.ordinal) as? Cell.Code
        if (codeCell == null) {
            if (LOG.isDebugEnabled) {
                LOG.debug("OpenIDE-Jupyter extractor: cell ord=${interval.ordinal} not Code in Notebook (size=${notebook.cells.size})")
            }
            return emptyList()
        }

        // Outputs, скрытые метаданными ячейки, не отображаются.
        if (CellDisplayMetadata.outputsHidden(codeCell)) {
            if (LOG.isDebugEnabled) {
                LOG.debug("OpenIDE-Jupyter extractor: cell ord=${interval.ordinal} outputs hidden by metadata")
            }
            return emptyList()
        }

        if (LOG.isDebugEnabled) {
            LOG.debug("OpenIDE-Jupyter extractor: cell ord=${interval.ordinal} → ${codeCell.outputs.size} outputs")
        }

        // Trust-флаг — через NotebookTrustQuery.
        val isOutputTrusted = NotebookTrustQuery.getInstance().outputTrustPredicate(project, file)
        // The keys keep the order of `codeCell.outputs`, and the predicate is applied to each
        // output separately. A cell with no outputs yields an empty list.
        return codeCell.outputs.map { output -> JupyterOutputDataKey(output, isOutputTrusted(output)) }
    }

    /**
     * Any file that is not a `LightVirtualFile`, or one without `ORIGINAL_NOTEBOOK_KEY`, resolves
     * to null.
     */
    private fun resolveNotebook(file: VirtualFile): Notebook? {
        val lightFile = file as? LightVirtualFile ?: return null
        return lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
    }

    companion object {
        private val LOG = Logger.getInstance(JupyterOutputExtractor::class.java)
    }
}
