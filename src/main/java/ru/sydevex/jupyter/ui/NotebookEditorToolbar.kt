package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileEditor.TextEditor

/**
 * Wraps a [TextEditor] (for ipynb files) with a top toolbar containing
 * the most-used notebook actions — run-all, per-cell run, interrupt
 * kernel, restart kernel, add cell, clear outputs, etc.
 *
 * Implementation: returns a [NotebookEditorWithToolbar] that delegates
 * the entire [TextEditor] interface to the wrapped [TextEditor], but
 * its [getComponent] returns a panel with the toolbar on top and the
 * editor's component below.
 */
object NotebookEditorToolbar {

    /**
     * Toolbar actions in display order; `null` entries become separators.
     * Keyed by action id so the action system handles
     * enable/disable/icon state centrally.
     */
    private val TOOLBAR_ACTION_IDS: List<String?> = listOf(
        "openide.jupyter.addCellBelow",
        null,                                 // separator
        "openide.jupyter.moveCellUp",
        "openide.jupyter.moveCellDown",
        null,                                 // separator
        "openide.jupyter.runCell",
        "openide.jupyter.runAll",
        null,                                 // separator
        "openide.jupyter.clearAllOutputs",
        null,                                 // separator
        "openide.jupyter.interrupt",
        "openide.jupyter.restart",
        "openide.jupyter.selectKernelToolbar"
    )

    fun wrap(editor: TextEditor): TextEditor {
        val am = ActionManager.getInstance()
        val group = DefaultActionGroup()
        for (id in TOOLBAR_ACTION_IDS) {
            if (id == null) {
                group.addSeparator()
            } else {
                // An id with no registered action is skipped without error, and the separators
                // around it still appear.
                am.getAction(id)?.let { group.add(it) }
            }
        }

        // Horizontal toolbar; actions are added in list order, so separators land where the nulls
        // sit in TOOLBAR_ACTION_IDS.
        val toolbar = am.createActionToolbar("EditorToolbar", group, true)
        // Actions take their data context from the editor's content component rather than the
        // toolbar, so they see the current editor and file.
        toolbar.targetComponent = editor.editor.contentComponent

        return NotebookEditorWithToolbar(
            delegate = editor,
            toolbar = toolbar.component,
        )
    }
}
