package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.providers.bounds.JupyterBoundsChangeNotifier
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.TextRange

/**
 * Marker folding: hides the marker lines (`#%%` / `#%% raw`) of NON-Markdown cells.
 *
 * Fold region for a cell spans its whole marker line, `[startOfLine(marker), startOfLine(marker + 1))`, collapsed.
 *
 * Markdown cells keep their marker visible so the user can see cell boundaries.
 */
class CellMarkerHider(private val editor: EditorImpl) {

  private val myFolds = mutableListOf<FoldRegion>()

  // Sticky fold: after an edit that grew the document with the caret on a `#%%` marker line,
  // that marker is left unfolded. It stays expanded until the caret LEAVES that exact line.
  private var stickyMarkerLine: Int = -1

  fun install() {
    refold()

    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Only arm sticky when the document grew. Backspace / deletion that shrinks it
        // is filtered out here so the fold won't auto-expand on marker-line edits.
        val insertedNewline = event.newLength > event.oldLength
        // Deferred until the edit finishes, so the caret line read below reflects the new text;
        // the editor may be disposed by the time this runs.
        ApplicationManager.getApplication().invokeLater {
          if (editor.isDisposed) return@invokeLater
          val caretLine = editor.caretModel.currentCaret.logicalPosition.line
          // Only a plain `#%%` marker at the top of a cell interval can be sticky; `#%% raw`
          // markers fold again straight away.
          stickyMarkerLine = if (insertedNewline && caretLine in markerTopLines() && isCodeMarkerLine(caretLine)) {
            caretLine
          } else {
            -1
          }
          refold()
        }
      }
    }, editor.disposable)

    editor.caretModel.addCaretListener(object : CaretListener {
      override fun caretPositionChanged(event: CaretEvent) {
        // Caret moves are ignored unless a sticky marker is armed.
        if (stickyMarkerLine < 0) return
        val caretLine = editor.caretModel.currentCaret.logicalPosition.line
        if (caretLine != stickyMarkerLine) {
          stickyMarkerLine = -1
          ApplicationManager.getApplication().invokeLater {
            if (!editor.isDisposed) refold()
          }
        }
      }
    }, editor.disposable)
  }

  private fun isCodeMarkerLine(line: Int): Boolean {
    val doc = editor.document
    if (line !in 0..(doc.lineCount - 1)) return false
    val s = doc.getText(TextRange(doc.getLineStartOffset(line), doc.getLineEndOffset(line)))
    // trimEnd accepts trailing spaces or a '\r' after the marker.
    return s.trimEnd() == "#%%"
  }

  private fun markerTopLines(): Set<Int> {
    val doc = editor.document
    val intervals = NotebookCellInfoResolver.intervalsOrNull(doc) ?: return emptySet()
    return intervals
      .filter { it.markers == NotebookCellLines.MarkersAtLines.TOP }
      .map { it.lines.first }
      .filter { it in 0..(doc.lineCount - 1) }
      .toSet()
  }

  private fun refold() {
    val doc = editor.document
    // Drop sticky if the caret has moved off the marker line or the line is no longer a `#%%` marker.
    if (stickyMarkerLine >= 0 &&
      (editor.caretModel.currentCaret.logicalPosition.line != stickyMarkerLine ||
       !isCodeMarkerLine(stickyMarkerLine))) {
      stickyMarkerLine = -1
    }
    val intervals = NotebookCellInfoResolver.intervalsOrNull(doc) ?: return

    val desired = intervals
      .filter { it.markers == NotebookCellLines.MarkersAtLines.TOP }
      .filter { it.type != CellType.MARKDOWN }
      .mapNotNull { meta ->
        val line = meta.lines.first
        if (line !in 0..(doc.lineCount - 1)) return@mapNotNull null
        // Sticky marker line stays unfolded.
        if (line == stickyMarkerLine) return@mapNotNull null
        val start = doc.getLineStartOffset(line)
        // The last line has no next line start, so its fold runs to the end of the text.
        val end = if (line + 1 <= doc.lineCount - 1) doc.getLineStartOffset(line + 1) else doc.textLength
        // An empty last line gives a zero-length range, which cannot be folded.
        if (end <= start) return@mapNotNull null
        start to end
      }

    // Only start offsets are compared, so an unchanged set of folded marker starts skips the
    // rebuild; a fold whose end moved while its start stayed put is left as it is.
    val current = myFolds.filter { it.isValid }.map { it.startOffset }
    if (current == desired.map { it.first }) return

    val model = editor.foldingModel
    // The bounds notifier may be absent, and then folding runs without postponing.
    val bounds = runCatching { JupyterBoundsChangeNotifier.get(editor) }.getOrNull()
    bounds?.postponeUpdates()
    try {
      model.runBatchFoldingOperation {
        myFolds.forEach { if (it.isValid) model.removeFoldRegion(it) }
        myFolds.clear()
        for ((start, end) in desired) {
          // A null region leaves that marker unfolded and untracked; the empty placeholder shows
          // nothing for the collapsed line.
          val r = model.createFoldRegion(start, end, "", null, true) ?: continue
          r.isExpanded = false
          myFolds.add(r)
        }
      }
    } finally {
      // Runs in finally so postponed bounds updates are flushed even if the batch throws.
      bounds?.performPostponed()
    }
  }
}
