package ru.sydevex.jupyter.ui

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.EditorBasedWidget
import ru.sydevex.jupyter.platform.CellModeController
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind

/** [StatusBarWidget.ID] for the Jupyter cell-mode indicator. */
internal const val MODE_WIDGET_ID = "openide.jupyter.cellMode"

/**
 * Status-bar indicator mirroring the Jupyter cell mode of the selected notebook editor: **✎ Edit** (keys type into the
 * cell) vs **■ Command** (keys run cell operations), followed by the type of the cell at the caret — "Command · Markdown".
 * The label is derived from the live [CellModeController] of whatever editor is selected.
 */
class ModeStatusBarWidget(project: Project) : EditorBasedWidget(project), StatusBarWidget.TextPresentation, DumbAware {

    override fun ID(): String = MODE_WIDGET_ID

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun getAlignment(): Float = 0.0f   // left side

    override fun getTooltipText(): String =
        "Jupyter cell mode — Esc: command (keys run cell ops), Enter: edit (type into the cell)"

    override fun getText(): String {
        // An empty string shows nothing. That happens with no project, no selected text editor, or
        // an editor without a CellModeController.
        val project = project ?: return ""
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return ""
        val controller = CellModeController.get(editor) ?: return ""   // not an open notebook editor
        // Only the current caret's logical line counts.
        val caret = editor.caretModel.currentCaret.logicalPosition
        // Null when the caret line is in no cell. The label then carries no kind tag.
        val cell = NotebookCellInfoResolver.cellAtOrNull(editor.document, caret.line)
        return label(controller.mode, controller.pendingD, cell?.kind)
    }

    companion object {
        /** `"✎ Edit"`, `"■ Command"`, `"■ Command · d…"` (pending dd), plus `" · Code"` / `" · Markdown"` / `" · Raw"`. Pure. */
        fun label(mode: CellModeController.Mode, pendingD: Boolean, kind: NotebookCellKind? = null): String {
            val base = when (mode) {
                CellModeController.Mode.EDIT -> "✎ Edit"
                // The "d…" suffix shows a pending first d of the dd command.
                CellModeController.Mode.COMMAND -> if (pendingD) "■ Command · d…" else "■ Command"
            }
            val kindTag = when (kind) {
                NotebookCellKind.CODE -> "Code"
                NotebookCellKind.MARKDOWN -> "Markdown"
                NotebookCellKind.RAW -> "Raw"
                null -> null
            }
            // For example, COMMAND with pendingD and MARKDOWN gives "■ Command · d… · Markdown",
            // and EDIT with no kind gives "✎ Edit".
            return if (kindTag != null) "$base · $kindTag" else base
        }
    }
}
