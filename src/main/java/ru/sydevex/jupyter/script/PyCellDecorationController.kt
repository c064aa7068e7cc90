package ru.sydevex.jupyter.script

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter

/**
 * Decorates Jupyter cells in a Python script editor:
 *
 *  - installs a whole-document highlighter whose [LineMarkerRendererEx]
 *    paints a solid-blue vertical strip in the gutter across the cell the
 *    caret is in (the "active cell" indicator);
 *  - adds a separator highlighter on every cell marker line after the first
 *    document line, so the user can see where each cell starts.
 *
 * Also used for the diff-viewer editor, but in that mode only the
 * separators are drawn.
 */
class PyCellDecorationController(
    private val editor: EditorImpl,
    private val decorateActiveCell: Boolean = true,
) {

    private val separators = mutableListOf<RangeHighlighter>()
    private var stripHighlighter: RangeHighlighter? = null
    private var lastMarkerLines: List<Int> = emptyList()

    /**
     * Written by rebuild and read by activeCellRange from the strip renderer. It is kept apart
     * from lastMarkerLines so the strip reads the newest scan even when the separators are left as
     * they are.
     */
    @Volatile private var markerLinesCache: List<Int> = emptyList()

    fun install() {
        rebuild()

        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Rebuild runs later, not inside the change notification. The editor may be
                // disposed by then, hence the check.
                ApplicationManager.getApplication().invokeLater {
                    if (!editor.isDisposed) rebuild()
                }
            }
        }, editor.disposable)

        if (!decorateActiveCell) return

        installStrip()

        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) {
                // The strip depends only on the caret line, so moves within a line cause no
                // repaint.
                if (event.oldPosition.line != event.newPosition.line && !editor.isDisposed) {
                    editor.gutterComponentEx.repaint()
                }
            }
        }, editor.disposable)
    }

    /** Returns the 0-based inclusive line range of the cell the caret is on. */
    fun activeCellRange(caretLine: Int): IntRange? {
        val markers = markerLinesCache
        if (markers.isEmpty()) return null
        // Lines before the first marker count as a cell starting at 0. For markers [3, 8], caret 5
        // gives 3..7 and caret 1 gives 0..2.
        val start = markers.lastOrNull { it <= caretLine } ?: 0
        val next = markers.firstOrNull { it > caretLine }
        val last = (next ?: editor.document.lineCount) - 1
        // Guards a cache older than the document, e.g. a marker at or past lineCount after a
        // deletion and before the deferred rebuild.
        if (last < start) return null
        return start..last
    }

    private fun installStrip() {
        val markup: MarkupModelEx = editor.markupModel
        stripHighlighter = markup.addRangeHighlighter(
            0, editor.document.textLength,
            3000,
            null,
            HighlighterTargetArea.LINES_IN_RANGE,
        ).also {
            // Greedy on both sides so text typed at the very start or end stays inside the
            // whole-document range.
            it.isGreedyToLeft = true
            it.isGreedyToRight = true
            it.lineMarkerRenderer = PyCellStripRenderer(this)
        }
    }

    private fun rebuild() {
        val markerLines = PyCodeCells.allMarkerLines(editor.document.immutableCharSequence)
        markerLinesCache = markerLines

        // Existing separators move with edits, so they are kept while the marker lines are
        // unchanged. A separator whose range was deleted forces a rebuild.
        if (markerLines == lastMarkerLines && separators.all { it.isValid }) return
        lastMarkerLines = markerLines

        val markup: MarkupModelEx = editor.markupModel
        for (h in separators) {
            if (h.isValid) markup.removeHighlighter(h)
        }
        separators.clear()

        val doc: DocumentEx = editor.document
        val lastLine = doc.lineCount - 1

        // Separators on every cell marker line except one on line 0.
        for (line in markerLines) {
            // Line 0 gets no separator, and stale lines past the end are skipped.
            if (line <= 0 || line > lastLine) continue
            val start = doc.getLineStartOffset(line)
            val end = doc.getLineEndOffset(line)
            val h = markup.addRangeHighlighter(
                start, end,
                3000,
                null,
                HighlighterTargetArea.LINES_IN_RANGE,
            ).also {
                it.setCustomRenderer(PyCellSeparatorRenderer)
            }
            separators.add(h)
        }
    }
}
