/*
 * Shows one gutter icon per notebook cell by keeping at most one range highlighter in the editor's
 * markup model for that cell. Hover and selection changes on the cell, plus run-state changes
 * reported through CellExecutionAnnotations, all go to sync(), which removes the old highlighter
 * and adds a new one only when the icon should show. The inner renderer checks the cell's run
 * state each time it is asked for its icon, tooltip or click action, so all three follow the
 * current state. dispose() sets a flag that makes any later callback a no-op, unregisters the
 * run-state listener and removes the highlighter.
 */
package ru.sydevex.jupyter.platform.cell

import com.intellij.icons.AllIcons
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.DumbAwareAction

import javax.swing.Icon

import ru.sydevex.jupyter.platform.CellExecutionAnnotations

/**
 * Per-cell "play" / "stop" gutter control with per-cell run state.
 *
 * Anchored to the line after the cell's first line (clamped to the cell and the
 * document). When the cell is hovered or selected it shows a play icon; if that
 * cell is currently running it shows a stop icon and clicking interrupts the
 * kernel. While running the stop icon stays visible without hover or selection.
 */
class RunCellGutterController(private val cell: EditorCell) : SelfManagedCellController {

    private companion object {
        private val RUN_ICON: Icon = AllIcons.RunConfigurations.TestState.Run
        private val STOP_ICON: Icon = AllIcons.Actions.Suspend
        private const val RUN_CELL_ACTION_ID = "openide.jupyter.runCell"
        private const val INTERRUPT_ACTION_ID = "openide.jupyter.interrupt"
        private const val RUN_GUTTER_LAYER = 0
    }

    private val editor: EditorImpl = cell.editor
    private var highlighter: RangeHighlighter? = null
    private var disposed = false
    /**
     * Stored as one instance so dispose() can remove the same object that init registered; a new
     * lambda there would not match and the listener would stay registered.
     */
    private val runningListener: Runnable = Runnable { sync() }

    init {
        cell.isHovered.afterChange(this) { sync() }
        cell.isSelected.afterChange(this) { sync() }
        CellExecutionAnnotations.addRunningListener(editor, runningListener)
        // Initial pass so a cell that is already hovered, selected or running gets its icon
        // without waiting for a change.
        sync()
    }

    private val ordinal: Int? get() = cell.intervalOrNull?.ordinal

    /**
     * False when the cell has no interval or the editor has no execution annotations, so cells in
     * those states only show the icon on hover or selection.
     */
    private val isRunning: Boolean
        get() = ordinal?.let { CellExecutionAnnotations.get(editor)?.isRunning(it) ?: false } ?: false

    private fun sync() {
        // Listeners can still fire after dispose(); this guard stops them from adding a
        // highlighter that nothing would remove.
        if (disposed) return
        val show = cell.isHovered.get() || cell.isSelected.get() || isRunning
        if (show) showIcon() else hideIcon()
    }

    private fun showIcon() {
        // Clearing first keeps at most one highlighter per controller, even when sync() shows the
        // icon several times in a row.
        hideIcon()
        val interval = cell.intervalOrNull ?: return
        val codeLines = interval.lines ?: return
        val doc = editor.document
        val maxLine = (doc.lineCount - 1).coerceAtLeast(0)
        val targetLine = (codeLines.first + 1).coerceAtMost(codeLines.last).coerceIn(0, maxLine)
        val hlStart = doc.getLineStartOffset(targetLine)
        val hlEnd = doc.getLineEndOffset(targetLine)
        val hl = editor.markupModel.addRangeHighlighter(
            hlStart, hlEnd,
            RUN_GUTTER_LAYER,
            TextAttributes(),
            HighlighterTargetArea.LINES_IN_RANGE,
        )
        hl.gutterIconRenderer = RunCellGutterRenderer()
        highlighter = hl
    }

    private fun hideIcon() {
        highlighter?.let {
            if (it.isValid) editor.markupModel.removeHighlighter(it)
        }
        highlighter = null
    }

    override fun dispose() {
        disposed = true
        CellExecutionAnnotations.removeRunningListener(editor, runningListener)
        hideIcon()
    }

    override fun checkAndRebuildInlays() { /* no inlays */ }

    private inner class RunCellGutterRenderer : GutterIconRenderer() {
        /**
         * Evaluated at call time, so the same renderer switches between stop and play without
         * being replaced.
         */
        override fun getIcon(): Icon = if (isRunning) STOP_ICON else RUN_ICON
        override fun getTooltipText(): String = if (isRunning) "Stop cell execution" else "Run cell"
        override fun isNavigateAction(): Boolean = true
        /**
         * The choice between interrupting and running is made when the click happens, not when the
         * renderer is created.
         */
        override fun getClickAction(): AnAction = DumbAwareAction.SimpleDumbAwareAction.create { e ->
            if (isRunning) interruptKernel(e) else runCell(e)
        }
        /**
         * Renderers compare equal when they belong to the same controller, and hashCode uses that
         * controller's identity to stay consistent with this.
         */
        override fun equals(other: Any?): Boolean =
            other is RunCellGutterRenderer && other.owner === this@RunCellGutterController
        override fun hashCode(): Int = System.identityHashCode(this@RunCellGutterController)
        private val owner: RunCellGutterController get() = this@RunCellGutterController
    }

    private fun runCell(event: AnActionEvent) {
        val interval = cell.intervalOrNull ?: return
        val codeLines = interval.lines ?: return
        val doc = editor.document
        val maxLine = (doc.lineCount - 1).coerceAtLeast(0)
        val line = codeLines.first.coerceIn(0, maxLine)
        // The caret is placed at the start of the cell's first code line before the run-cell
        // action gets the click event, so the caret is inside this cell when that action runs.
        editor.caretModel.moveToOffset(doc.getLineStartOffset(line))
        // If no action is registered under this ID, the click does nothing.
        val act = ActionManager.getInstance().getAction(RUN_CELL_ACTION_ID) ?: return
        act.actionPerformed(event)
    }

    private fun interruptKernel(event: AnActionEvent) {
        val act = ActionManager.getInstance().getAction(INTERRUPT_ACTION_ID) ?: return
        act.actionPerformed(event)
    }
}
