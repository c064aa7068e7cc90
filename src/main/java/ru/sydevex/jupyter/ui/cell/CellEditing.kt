package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.CellModelOps
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind

/**
 * Structural notebook operations of the cell bar: add, delete, change type, move, select below,
 * merge, split, copy/cut/paste.
 *
 * Every operation edits the text of the editor document (marker lines and body lines); the text
 * semantics are `CellEdits`'s. When the editor's file carries the original notebook model, that
 * model is updated by the matching `CellModelOps` operation in the same command, and the model
 * change is registered with the undo manager alongside the document edit.
 */
object CellEditing {

  /**
   * Every command from this object uses this group id.
   */
  private const val GROUP = "openide.jupyter.cellEditing"

  /** The marker line for [kind]. */
  fun markerFor(kind: NotebookCellKind): String = when (kind) {
    NotebookCellKind.CODE     -> "#%%"
    NotebookCellKind.MARKDOWN -> "#%% md"
    NotebookCellKind.RAW      -> "#%% raw"
  }

  /** “+ below”: a fresh marker inserted after [cell]. */
  fun addBelow(project: Project, editor: Editor, cell: NotebookCellInfo, kind: NotebookCellKind) {
    val old = editor.document.text
    applyStructural(project, editor, "Add Cell Below", CellEdits.addBelow(old, cell.firstLine, cell.lastLine, markerFor(kind))) { cells ->
      CellModelOps.insert(cells, cell.ordinal + 1, modelKind(kind))
    }
  }

  /** “+ above”: a fresh marker above [cell]'s marker line. */
  fun addAbove(project: Project, editor: Editor, cell: NotebookCellInfo, kind: NotebookCellKind) {
    val old = editor.document.text
    applyStructural(project, editor, "Add Cell Above", CellEdits.addAbove(old, cell.firstLine, markerFor(kind))) { cells ->
      CellModelOps.insert(cells, cell.ordinal, modelKind(kind))
    }
  }

  /** “✕ delete”: [cell]'s marker + body lines disappear. Deleting the only cell leaves one empty code cell. */
  fun delete(project: Project, editor: Editor, cell: NotebookCellInfo) {
    // Counted before the edit. Zero or one cell both take the path that leaves a single fresh code
    // cell.
    val onlyCell = NotebookCellInfoResolver.allCells(editor.document).size <= 1
    val old = editor.document.text
    applyStructural(project, editor, "Delete Cell", CellEdits.delete(old, cell.firstLine, cell.lastLine, onlyCell)) { cells ->
      if (onlyCell) listOf(CellModelOps.freshCell(CellModelOps.Kind.CODE))
      else CellModelOps.remove(cells, cell.ordinal, cell.ordinal)
    }
  }

  /** Change the cell type by rewriting its marker line. */
  fun changeType(project: Project, editor: Editor, cell: NotebookCellInfo, kind: NotebookCellKind) {
    // Returning here keeps an unchanged type from producing an empty undoable command.
    if (cell.kind == kind) return
    val old = editor.document.text
    applyStructural(project, editor, "Change Cell Type", CellEdits.changeType(old, cell.firstLine, markerFor(kind))) { cells ->
      CellModelOps.changeType(cells, cell.ordinal, modelKind(kind))
    }
  }

  /** “↑” move UP: [cell] exchanges text blocks with the cell above (no-op on the first cell). */
  fun moveUp(project: Project, editor: Editor, cell: NotebookCellInfo) {
    val cells = NotebookCellInfoResolver.allCells(editor.document)
    // The position in the list, not the ordinal, is what the model move uses as its indices.
    val idx = cells.indexOfFirst { it.ordinal == cell.ordinal }
    // Covers both a cell that is not found (-1) and the first cell.
    if (idx <= 0) return
    val upper = cells[idx - 1]
    val lower = cells[idx]
    val old = editor.document.text
    applyStructural(
      project, editor, "Move Cell Up",
      CellEdits.moveSwap(old, upper.firstLine, lower.firstLine, lower.lastLine),
    ) { m -> CellModelOps.move(m, idx, idx - 1) }
  }

  /** “↓” move DOWN: [cell] exchanges text blocks with the cell below (no-op on the last). */
  fun moveDown(project: Project, editor: Editor, cell: NotebookCellInfo) {
    val cells = NotebookCellInfoResolver.allCells(editor.document)
    val idx = cells.indexOfFirst { it.ordinal == cell.ordinal }
    // A cell that is not found or the last cell has no neighbour below, so nothing happens.
    if (idx < 0 || idx >= cells.size - 1) return
    val upper = cells[idx]
    val lower = cells[idx + 1]
    val old = editor.document.text
    applyStructural(
      project, editor, "Move Cell Down",
      CellEdits.moveSwap(old, upper.firstLine, lower.firstLine, lower.lastLine, true),
    ) { m -> CellModelOps.move(m, idx, idx + 1) }
  }

  /**
   * “☐ select below”: the caret steps into the cell below; without a cell below it adds a new
   * code cell below instead.
   */
  fun selectBelow(project: Project, editor: Editor, cell: NotebookCellInfo) {
    val cells = NotebookCellInfoResolver.allCells(editor.document)
    val idx = cells.indexOfFirst { it.ordinal == cell.ordinal }
    // getOrNull yields null for the last cell, which sends control to the add-below branch.
    val below = if (idx >= 0) cells.getOrNull(idx + 1) else null
    if (below != null) {
      val old = editor.document.text
      val caret = CellEdits.selectBelowCaret(old, below.firstLine, below.lastLine)
      // Clamped so that a caret computed from the text never lands past the document end.
      editor.caretModel.moveToOffset(caret.coerceIn(0, editor.document.textLength))
    } else {
      addBelow(project, editor, cell, NotebookCellKind.CODE)
    }
  }

  /** “⊕ merge below”: [cell] and the cell below it become one cell (no-op without a cell below). */
  fun mergeBelow(project: Project, editor: Editor, cell: NotebookCellInfo) {
    val cells = NotebookCellInfoResolver.allCells(editor.document)
    val idx = cells.indexOfFirst { it.ordinal == cell.ordinal }
    val below = (if (idx >= 0) cells.getOrNull(idx + 1) else null) ?: return
    val old = editor.document.text
    applyStructural(project, editor, "Merge Cell Below", CellEdits.mergeWithBelow(old, below.firstLine)) { m -> CellModelOps.merge(m, idx) }
  }

  /** Split the cell at the caret line into two cells of the same kind. No-op when the caret sits on the
   * cell's marker line or outside the cell. */
  fun splitAtCaret(project: Project, editor: Editor, cell: NotebookCellInfo) {
    val splitLine = editor.caretModel.currentCaret.logicalPosition.line
    // The split line must lie strictly below the marker line and no further than lastLine. With
    // firstLine 4 and lastLine 7, caret lines 5 to 7 split the cell; line 4 or line 8 does
    // nothing.
    if (splitLine <= cell.firstLine || splitLine > cell.lastLine) return
    val old = editor.document.text
    applyStructural(project, editor, "Split Cell", CellEdits.splitAtLine(old, splitLine, markerFor(cell.kind))) { cells ->
      CellModelOps.split(cells, cell.ordinal, modelKind(cell.kind))
    }
  }

  /** Session-scoped whole-cell clipboard (marker line + body block). */
  private var cellClipboard: String? = null

  /** Is there anything to paste? (For enabling the paste affordance.) */
  fun hasClipboard(): Boolean = cellClipboard != null

  /** Copy [cell] (marker line + body block) to the session clipboard. No document edit. */
  fun copyCell(editor: Editor, cell: NotebookCellInfo) {
    cellClipboard = CellEdits.cellBlock(editor.document.text, cell.firstLine, cell.lastLine)
  }

  /** Cut [cell]: copy its block to the clipboard, then delete the cell via [delete]. */
  fun cutCell(project: Project, editor: Editor, cell: NotebookCellInfo) {
    // The copy must run first, because delete removes the text the block is read from.
    copyCell(editor, cell)
    delete(project, editor, cell)
  }

  /**
   * Paste the clipboard below [cell], inserted right after the cell's last line; the model gets as
   * many new cells as the pasted block has marker lines. No-op without a clipboard.
   */
  fun pasteBelow(project: Project, editor: Editor, cell: NotebookCellInfo) {
    // The clipboard lives in this object, so it is shared by every editor and persists until it is
    // overwritten.
    val clip = cellClipboard ?: return
    // Only exact marker lines count. "#%%\nx\n#%% md\ny" gives 2; a block with no exact marker
    // line still counts as 1.
    val markerCount = markerCount(clip)
    applyStructural(project, editor, "Paste Cell", CellEdits.pasteBelow(editor.document.text, cell.lastLine, clip)) { cells ->
      CellModelOps.paste(cells, cell.ordinal, markerCount, CellModelOps.Kind.CODE)
    }
  }

  /** How many marker lines [block] holds, at least 1. */
  private fun markerCount(block: String): Int =
    block.split('\n').count { it == "#%%" || it == "#%% md" || it == "#%% raw" }.coerceAtLeast(1)

  /** Multi-select delete: removes the whole cells [firstLine]…[lastLine] as one edit. */
  fun deleteCells(project: Project, editor: Editor, firstLine: Int, lastLine: Int, deletingAll: Boolean) {
    val fromOrd = NotebookCellInfoResolver.cellAt(editor.document, firstLine)?.ordinal
    val toOrd = NotebookCellInfoResolver.cellAt(editor.document, lastLine)?.ordinal
    // Deleting everything needs no ordinals, because the model is replaced by one fresh code cell.
    // Otherwise both ends must resolve to cells, and this guard is what keeps the later non-null
    // assertions from throwing.
    if (!deletingAll && (fromOrd == null || toOrd == null)) return
    val old = editor.document.text
    applyStructural(project, editor, "Delete Cells", CellEdits.delete(old, firstLine, lastLine, deletingAll)) { cells ->
      if (deletingAll) listOf(CellModelOps.freshCell(CellModelOps.Kind.CODE))
      else CellModelOps.remove(cells, fromOrd!!, toOrd!!)
    }
  }

  /** Multi-select copy: the whole-cell block for [firstLine]…[lastLine] → session clipboard. */
  fun copyCells(editor: Editor, firstLine: Int, lastLine: Int) {
    cellClipboard = CellEdits.cellBlock(editor.document.text, firstLine, lastLine)
  }

  // --- plumbing ---

  /**
   * Runs [edit] as one write command named [name]. If the editor's file carries the original
   * notebook model, the model is first aligned with the current text and updated by [modelOp];
   * undo/redo of the command restore the matching model. Then the text is replaced and the caret
   * moved to the edit's caret offset, if it has one.
   */
  private fun applyStructural(
    project: Project,
    editor: Editor,
    name: String,
    edit: CellEdits.Edit,
    modelOp: (List<Cell>) -> List<Cell>,
  ) {
    WriteCommandAction.runWriteCommandAction(project, name, GROUP, Runnable {
      val document = editor.document
      // Only a LightVirtualFile can carry the notebook model; for any other file only the text is
      // edited.
      val light = editor.virtualFile as? LightVirtualFile
      if (light != null) {
        // The lock covers the whole read-align-update-store sequence, so the undo and redo swaps
        // below, which lock the same file, cannot interleave with it.
        synchronized(light) {
          val baseline = light.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
          if (baseline != null) {
            // Ordinals come from the current text, which typing may have moved away from the
            // stored model, so the model is re-derived from the text before modelOp indexes into
            // it.
            val aligned = VirtualDocument.derive(document.text, baseline)
            val updated = aligned.copy(cells = modelOp(aligned.cells))
            light.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, updated)
            val docRef = DocumentReferenceManager.getInstance().create(document)
            // Registered against the document inside the same command, so one undo step restores
            // both the text and the baseline model, and redo restores the updated model.
            UndoManager.getInstance(project).undoableActionPerformed(object : BasicUndoableAction(docRef) {
              override fun undo() {
                synchronized(light) {
                  light.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, baseline)
                }
              }

              override fun redo() {
                synchronized(light) {
                  light.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, updated)
                }
              }
            })
          }
        }
      }
      // An empty range (end <= start) is a pure insertion at start; otherwise the range is
      // replaced.
      if (edit.end > edit.start) document.replaceString(edit.start, edit.end, edit.replacement)
      else document.insertString(edit.start, edit.replacement)
      // A negative caret means the edit has no caret target. The offset is clamped because it may
      // exceed the new text length.
      if (edit.caret >= 0) {
        editor.caretModel.moveToOffset(edit.caret.coerceIn(0, document.textLength))
      }
    })
  }

  private fun modelKind(kind: NotebookCellKind): CellModelOps.Kind = when (kind) {
    NotebookCellKind.CODE     -> CellModelOps.Kind.CODE
    NotebookCellKind.MARKDOWN -> CellModelOps.Kind.MARKDOWN
    NotebookCellKind.RAW      -> CellModelOps.Kind.RAW
  }
}
