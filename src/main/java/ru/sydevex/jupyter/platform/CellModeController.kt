package ru.sydevex.jupyter.platform

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.WindowManager
import ru.sydevex.jupyter.core.CellSelection

/**
 * Per-editor state machine for the notebook Command/Edit modes.
 *
 * The current mode is mirrored into the platform's notebook editor mode.
 * In command mode the selected cell range is highlighted; in edit mode the
 * cell under the caret is highlighted. Whenever the caret crosses into
 * another cell, or the mode changes, the status bar mode widget is
 * refreshed.
 */
class CellModeController(private val editor: EditorImpl) {

    enum class Mode { EDIT, COMMAND }

    var mode: Mode = Mode.EDIT
        private set

    /** A pending `d` keystroke; cleared on mode changes and caret moves in command mode. */
    var pendingD: Boolean = false

    /** Inclusive cell-ordinal range while [mode] is COMMAND. */
    var selection: CellSelection? = null
        private set

    /**
     * Whether this notebook editor currently holds focus. Volatile because
     * it is written by the focus listener and may be read from other threads.
     */
    @Volatile
    var isEditorFocused: Boolean = false
        private set

    /** True once this editor has held focus at least once. */
    @Volatile
    var hasBeenFocused: Boolean = false
        private set

    fun install() {
        editor.putUserData(KEY, this)
        isEditorFocused = editor.contentComponent.hasFocus()
        if (isEditorFocused) hasBeenFocused = true
        // The caret row is only shown while this editor is focused.
        editor.settings.isCaretRowShown = isEditorFocused
        editor.addFocusListener(object : FocusChangeListener {
            override fun focusGained(editor: Editor) = onFocusChanged(true)
            override fun focusLost(editor: Editor) = onFocusChanged(false)
        }, editor.disposable)
        // Notebooks open in edit mode — keep the platform's notebook mode in sync.
        setMode(editor, NotebookEditorMode.EDIT)
        editor.addEditorMouseListener(
            object : EditorMouseListener {
                override fun mousePressed(event: EditorMouseEvent) {
                    // In command mode, a click into a code cell's text returns to edit mode.
                    if (mode != Mode.COMMAND) return
                    if (event.area != EditorMouseEventArea.EDITING_AREA) return
                    val cell = NotebookCellInfoResolver.cellAtOrNull(editor.document, event.logicalPosition.line)
                    if (cell?.kind == NotebookCellKind.CODE) {
                        enterEdit()
                    }
                }
            },
            editor.disposable,
        )
        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(e: CaretEvent) {
                // Falls back to cell 0 when the caret is in no cell. Because lastCellOrdinal
                // starts at -1, the first caret event always refreshes the mode widget.
                val ord = currentCellOrdinal() ?: 0
                if (ord != lastCellOrdinal) {
                    lastCellOrdinal = ord
                    refreshModeWidget()
                }
                // In command mode any caret move collapses the selection to the caret's cell, so a
                // Shift-extended range is lost once the caret moves.
                if (mode == Mode.COMMAND) {
                    // A `d` pressed before the caret moved no longer pairs with a second `d`. The
                    // widget is refreshed so it stops showing the pending key.
                    if (pendingD) {
                        pendingD = false
                        notifyModeChanged()
                    }
                    selection = CellSelection.single(ord)
                    refreshHighlight()
                } else if (ord != lastEditOrdinal) {
                    lastEditOrdinal = ord
                    refreshHighlight()
                }
            }
        }, editor.disposable)
        // After disposal get() returns null and no highlighter is left in the markup model.
        Disposer.register(editor.disposable) {
            clearHighlight()
            editor.putUserData(KEY, null)
        }
        // Paints the initial highlight without waiting for a caret event.
        refreshHighlight()
    }

    /** Enters command mode, selecting the cell under the caret. */
    fun enterCommand() {
        // Idempotent: a repeated call sends no second widget refresh and keeps the current
        // selection.
        if (mode == Mode.COMMAND) return
        mode = Mode.COMMAND
        setMode(editor, NotebookEditorMode.COMMAND)
        pendingD = false
        // Selects cell 0 when the caret is in no cell.
        selection = CellSelection.single(currentCellOrdinal() ?: 0)
        refreshHighlight()
        notifyModeChanged()
        MarkdownCellRenderer.refreshFor(editor)
    }

    /** Leaves command mode and returns to editing. */
    fun enterEdit() {
        if (mode == Mode.EDIT) return
        mode = Mode.EDIT
        setMode(editor, NotebookEditorMode.EDIT)
        pendingD = false
        selection = null
        refreshHighlight()
        notifyModeChanged()
        MarkdownCellRenderer.refreshFor(editor)
    }

    /** Grows or shrinks the command-mode selection by [delta] cells. */
    fun extendSelection(delta: Int) {
        if (mode != Mode.COMMAND) return
        // No-op while the cell list is unavailable or empty. cells.size is the upper bound the
        // extended range is kept within.
        val cells = cellsOrNull()?.takeIf { it.isNotEmpty() } ?: return
        selection = CellSelection.extend(
            selection ?: CellSelection.single(currentCellOrdinal() ?: 0),
            delta,
            cells.size,
        )
        refreshHighlight()
    }

    /**
     * After a cell operation, re-anchor the selection on the caret's cell
     * and refresh the highlight and the mode widget from the fresh cell list.
     */
    fun syncAfterCellOp() {
        // Deferred to a later EDT turn so the cell list reflects the finished operation. The
        // editor may be disposed by then.
        ApplicationManager.getApplication().invokeLater {
            if (editor.isDisposed) return@invokeLater
            if (mode == Mode.COMMAND) selection = CellSelection.single(currentCellOrdinal() ?: 0)
            // -1 when the caret is in no cell. Any cell the caret later enters then differs and
            // triggers a highlight refresh.
            lastEditOrdinal = currentCellOrdinal() ?: -1
            refreshHighlight()
            notifyModeChanged()
        }
    }

    fun notifyModeChanged() {
        refreshModeWidget()
    }

    /** Asks the status bar to update the mode widget, later on the EDT. */
    private fun refreshModeWidget() {
        // Without a project there is no status bar, so nothing is refreshed.
        val project = editor.project ?: return
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            val statusBar = WindowManager.getInstance().getStatusBar(project)
                ?: return@invokeLater
            statusBar.updateWidget(MODE_WIDGET_ID)
        }
    }

    fun isActiveCell(ordinal: Int): Boolean {
        // An unfocused editor has no active cell.
        if (!isEditorFocused) return false
        // In edit mode, a caret outside every cell means no active cell. In command mode, a null
        // selection means none.
        val sel = if (mode == Mode.COMMAND) selection else CellSelection.single(currentCellOrdinal() ?: return false)
        return sel != null && ordinal in sel.min..sel.max
    }

    private fun onFocusChanged(focused: Boolean) {
        // Recorded before the unchanged-state early return, so a repeated focusGained still marks
        // the editor as focused once.
        if (focused) hasBeenFocused = true
        if (isEditorFocused == focused) return
        isEditorFocused = focused
        // Show the caret row only while focused.
        editor.settings.isCaretRowShown = focused
        editor.contentComponent.repaint()
        CellExecutionAnnotations.get(editor)?.repaint()
        MarkdownCellRenderer.refreshFor(editor)
    }

    private fun refreshHighlight() {
        val cells = cellsOrNull()?.takeIf { it.isNotEmpty() }
        if (cells == null) {
            clearHighlight()
            return
        }
        val range = if (mode == Mode.COMMAND) {
            selection
        } else {
            CellSelection.single(currentCellOrdinal() ?: 0)
        } ?: run {
            clearHighlight()
            return
        }
        // Ordinals are clamped into the cell list. For example, range 3..7 with 5 cells highlights
        // cells 3 to 4.
        val first = cells.getOrNull(range.min.coerceIn(0, cells.size - 1)) ?: return
        val last = cells.getOrNull(range.max.coerceIn(0, cells.size - 1)) ?: return
        val doc = editor.document
        if (doc.textLength == 0) {
            clearHighlight()
            return
        }
        // The highlight spans from the start of the first cell's first line to the start of the
        // line after the last cell. If the last cell ends on the final line, the span runs to the
        // document end.
        val start = doc.getLineStartOffset(first.firstLine.coerceIn(0, doc.lineCount - 1))
        val endLine = last.lastLine + 1
        val end = if (endLine < doc.lineCount) doc.getLineStartOffset(endLine) else doc.textLength
        if (end <= start) {
            clearHighlight()
            return
        }
        // Cell kinds are part of the key, so a kind change with unchanged offsets still rebuilds
        // the highlighter.
        val key = "$mode:$start:$end:${first.kind}:${last.kind}:${range.min}:${range.max}"
        // Keep the existing highlighter when nothing visible changed.
        if (key == lastHighlightKey && highlighter?.isValid == true) return
        clearHighlight()
        lastHighlightKey = key
        // One layer below SELECTION, so the text selection paints over the cell highlight.
        // LINES_IN_RANGE covers whole lines.
        highlighter = editor.markupModel.addRangeHighlighter(
            start,
            end,
            HighlighterLayer.SELECTION - 1,
            null,
            HighlighterTargetArea.LINES_IN_RANGE,
        )
        editor.contentComponent.repaint()
        CellExecutionAnnotations.get(editor)?.repaint()
    }

    private fun clearHighlight() {
        // An invalid highlighter is already gone from the markup model; only the field is reset.
        highlighter?.takeIf { it.isValid }?.let { editor.markupModel.removeHighlighter(it) }
        highlighter = null
        lastHighlightKey = null
    }

    private fun cellsOrNull() = NotebookCellInfoResolver.allCellsOrNull(editor.document)

    private fun currentCellOrdinal(): Int? {
        val line = editor.caretModel.currentCaret.logicalPosition.line
        return NotebookCellInfoResolver.cellAtOrNull(editor.document, line)?.ordinal
    }

    private var highlighter: RangeHighlighter? = null

    /**
     * Signature of the last-rendered highlight (`mode:start:end:firstKind:
     * lastKind:minOrd:maxOrd`). [refreshHighlight] early-returns when the
     * key matches AND the existing highlighter is still valid, so caret
     * events inside the same cell don't recreate the RangeHighlighter.
     */
    private var lastHighlightKey: String? = null

    /**
     * Ordinal of the cell the EDIT-mode highlight last painted; the caret
     * listener only refreshes the highlight when the caret leaves it.
     */
    private var lastEditOrdinal: Int = -1

    /**
     * Ordinal of the cell the caret was last in; the mode widget is
     * refreshed whenever it changes.
     */
    private var lastCellOrdinal: Int = -1

    companion object {
        private val KEY = Key.create<CellModeController>("openide.jupyter.cellModeController")

        /** ID of the status bar mode widget; used by `updateWidget(id)`. */
        const val MODE_WIDGET_ID: String = "openide.jupyter.cellMode"

        fun get(editor: Editor): CellModeController? = editor.getUserData(KEY)

        fun installTypedSuppressorOnce() {
            NotebookTypedActionSuppressor.getInstance().ensureInstalled()
        }
    }
}
