package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

/**
 * Base for cell-editing notebook actions. It owns the machinery every such action
 * would otherwise repeat:
 *  - the Jupyter-license gate (via [update]);
 *  - resolving the cell under the caret and its index among the notebook's cells;
 *  - an `enabled` predicate computed from the notebook's cells and that index
 *    (e.g. *first/last cell can't move*, *merge-below needs a cell below*).
 *
 * Subclasses implement [isApplicable] + [perform].
 */
abstract class NotebookCellAction : AnAction(), DumbAware {

    /**
     * update reads the editor's document and caret to resolve cells, so it runs on the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR)
        val file = editor?.virtualFile

        // No license, no editor or no .ipynb binding -> invisible and disabled.
        val isNotebook = JupyterLicense.isActive() &&
            editor != null &&
            file is LightVirtualFile &&
            file.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) != null
        // Inside a notebook the action stays visible and is only disabled when it doesn't apply.
        // Outside a notebook it is hidden.
        e.presentation.isVisible = isNotebook
        if (!isNotebook) {
            e.presentation.isEnabled = false
            return
        }

        // isNotebook being true guarantees the editor is non-null here.
        val document = editor!!.document
        val cells = NotebookCellInfoResolver.allCellsOrNull(document)
        if (cells == null) {
            e.presentation.isEnabled = false
            return
        }
        val line = NotebookCellInfoResolver.contextLine(e, editor)
        val cell = NotebookCellInfoResolver.cellAtOrNull(document, line)
        // The cell is matched by ordinal, not by equality. idx is -1 when no cell is under the
        // line or no ordinal matches.
        val idx = cell?.let { c -> cells.indexOfFirst { it.ordinal == c.ordinal } } ?: -1
        e.presentation.isEnabled = cell != null && idx >= 0 && isApplicable(cell, cells, idx, editor)
    }

    /** `true` when this action can run on [cell] (at index [idx] of [cells]). */
    protected open fun isApplicable(cell: NotebookCellInfo, cells: List<NotebookCellInfo>, idx: Int, editor: Editor): Boolean =
        true

    /**
     * This is final so subclasses vary only isApplicable and perform. The cell is resolved again
     * from the current document, and any missing project, editor or cell makes this a silent
     * no-op.
     */
    final override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val line = NotebookCellInfoResolver.contextLine(e, editor)
        val cell = NotebookCellInfoResolver.cellAt(editor.document, line) ?: return
        perform(project, editor, cell)
    }

    protected abstract fun perform(project: Project, editor: Editor, cell: NotebookCellInfo)
}
