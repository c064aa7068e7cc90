/*
 * Builds an outline popup from the markdown cells in the open editor's document and moves the
 * caret to the header the user picks. The action shows only when NotebookActionContext resolves;
 * actionPerformed turns each header into an Item with its level, text and absolute document line,
 * and the chosen Item's line goes to navigateTo.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.SimpleListCellRenderer
import ru.sydevex.jupyter.ipynb.NotebookToc
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind

/**
 * **Notebook Outline** — a popup listing the section headers of every
 * markdown cell; selecting one jumps the editor to that header's line.
 * Headers are read from the editor document (via
 * [ru.sydevex.jupyter.platform.NotebookCellInfoResolver]) and parsed with
 * [NotebookToc], so the list tracks unsaved edits.
 */
class NotebookTocAction : AnAction(), DumbAware {
    /**
     * The enablement check in update runs on a background thread rather than the EDT.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // For an empty document lineCount is 0, so -1 is raised to 0; this keeps the later
        // coerceIn range 0..lastLine valid, since coerceIn rejects a maximum below its minimum.
        val lastLine = (editor.document.lineCount - 1).coerceAtLeast(0)

        val items = NotebookCellInfoResolver.allCells(editor.document)
            .filter { it.kind == NotebookCellKind.MARKDOWN }
            .flatMap { cell ->
                NotebookToc.headersInSource(cell.contentText).map { h ->
                    // +1 steps past the cell's first line; clamped to the document's line range.
                    Item(h.level, h.text, (cell.firstLine + 1 + h.lineInCell).coerceIn(0, lastLine))
                }
            }

        if (items.isEmpty()) {
            JupyterNotifier.info(ctx.project, "Notebook outline", "No markdown headers found.")
            return
        }
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(items)
            .setTitle("Notebook Outline")
            .setRenderer(SimpleListCellRenderer.create("") { item ->
                "    ".repeat((item.level - 1).coerceAtLeast(0)) + item.text
            })
            .setItemChosenCallback { item -> navigateTo(editor, item.documentLine) }
            .createPopup()
            .showInBestPositionFor(editor)
    }

    /**
     * Moves the caret to column 0, centers it in the view and returns focus to the editor so
     * typing continues at the header.
     */
    private fun navigateTo(editor: Editor, line: Int) {
        editor.caretModel.moveToLogicalPosition(LogicalPosition(line, 0))
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        editor.contentComponent.requestFocusInWindow()
    }

    /**
     * documentLine is already absolute and clamped, so navigateTo uses it unchanged.
     */
    private data class Item(val level: Int, val text: String, val documentLine: Int)
}
