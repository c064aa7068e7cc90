/*
 * Lets the user edit the tags of the notebook cell at the context line. The cell's ordinal indexes
 * into a notebook derived from the editor text over the baseline stored under
 * ORIGINAL_NOTEBOOK_KEY on the light file. The baseline is read and replaced only inside
 * synchronized(ctx.lightFile). After the prompt, the change is rebuilt from the freshest baseline
 * and stored as the new baseline. It is then serialized, committed, and announced only if the
 * commit reports success.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import ru.sydevex.jupyter.ipynb.CellMetadata
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

/**
 * Edit the tags of the cell at the context line. Prompts for a space-/
 * comma-separated tag list and writes it through
 * [CellMetadata.withTags] → [NotebookOutputCommitter.commit]. Hidden when
 * [NotebookActionContext] doesn't resolve for the event.
 */
class EditCellTagsAction : AnAction(), DumbAware {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = NotebookActionContext.resolve(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val ctx = NotebookActionContext.resolve(e) ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val cellIndex = NotebookCellInfoResolver.cellAt(
            editor.document, NotebookCellInfoResolver.contextLine(e, editor),
        )?.ordinal ?: return

        // Locks on the same object as the write below, so the baseline is never read while another
        // writer is replacing it.
        val baseline = synchronized(ctx.lightFile) {
            ctx.lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
        } ?: return
        // Folds the editor's unsaved text into the baseline; if derive throws, the tags shown come
        // from the baseline alone.
        val current = runCatching { VirtualDocument.derive(editor.document.text, baseline) }
            .getOrElse { baseline }
        // An ordinal past the end of the derived notebook ends the action silently.
        val cell = current.cells.getOrNull(cellIndex) ?: return
        val existing = CellMetadata.tagsOf(cell)

        val input = Messages.showInputDialog(
            ctx.project,
            "Space- or comma-separated tags (e.g. parameters hide_input):",
            "Edit Cell Tags",
            null,
            existing.joinToString(" "),
            null,
        ) ?: return // cancelled

        val newTags = CellMetadata.parseTags(input)
        // When the parsed tags equal the existing ones, nothing is written, committed or notified.
        if (newTags == existing) return // no change

        // Re-reads the baseline under the lock, because it may have changed while the dialog was
        // open; derive, tag and store happen as one step.
        val target: Notebook = synchronized(ctx.lightFile) {
            val baselineNow = ctx.lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
                ?: return
            val base = runCatching { VirtualDocument.derive(editor.document.text, baselineNow) }
                .getOrElse { baselineNow }
            val next = CellMetadata.withTags(base, cellIndex, newTags)
            // The stored notebook becomes the baseline for later derives, including the next run
            // of this action.
            ctx.lightFile.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, next)
            next
        }
        val liveBytes = IpynbJson.write(target)
        // The message appears only when commit returns true, e.g. "Cleared tags on cell 2." for an
        // empty list.
        if (NotebookOutputCommitter.commit(ctx.lightFile, ctx.originalFile, target, liveBytes, null)) {
            val msg = if (newTags.isEmpty()) "Cleared tags on cell $cellIndex."
            else "Cell $cellIndex tags: ${newTags.joinToString(", ")}"
            JupyterNotifier.info(ctx.project, "Cell tags", msg)
        }
    }
}
