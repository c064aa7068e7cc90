// Stand-in for the IntelliJ notebooks module: which cells of an editor are selected (by default, those with a caret).
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.Key

interface NotebookCellSelectionModel {
    val primarySelectedCell: NotebookCellLines.Interval
    val selectedCells: List<NotebookCellLines.Interval>
    val primarySelectedRegion: List<NotebookCellLines.Interval>
    val selectedRegions: List<List<NotebookCellLines.Interval>>

    fun isSelectedCell(cell: NotebookCellLines.Interval): Boolean
    fun selectCell(cell: NotebookCellLines.Interval, makePrimary: Boolean = false)
    fun removeSecondarySelections()
    fun removeSelection(cell: NotebookCellLines.Interval)
    fun selectSingleCell(cell: NotebookCellLines.Interval)
}

interface NotebookCellSelectionModelProvider {
    fun create(editor: Editor): NotebookCellSelectionModel
}

/** The cells holding a caret are selected; selecting a cell puts the caret (the stand-in has one) on its first line. */
class CaretBasedCellSelectionModel(private val editor: Editor) : NotebookCellSelectionModel {
    private val intervals get() = NotebookCellLines.get(editor.document).intervals

    private fun cellAt(line: Int) = intervals.firstOrNull { line in it.lines }

    override val primarySelectedCell: NotebookCellLines.Interval
        get() = cellAt(editor.caretModel.primaryCaret.logicalPosition.line) ?: intervals.first()

    override val selectedCells: List<NotebookCellLines.Interval>
        get() = editor.caretModel.allCarets.mapNotNull { cellAt(it.logicalPosition.line) }.distinct().sortedBy { it.ordinal }

    override val selectedRegions: List<List<NotebookCellLines.Interval>>
        get() = selectedCells.fold(mutableListOf<MutableList<NotebookCellLines.Interval>>()) { regions, cell ->
            val last = regions.lastOrNull()
            if (last != null && last.last().ordinal + 1 == cell.ordinal) last.add(cell) else regions.add(mutableListOf(cell))
            regions
        }

    override val primarySelectedRegion: List<NotebookCellLines.Interval>
        get() = primarySelectedCell.let { p -> selectedRegions.firstOrNull { r -> r.any { it.ordinal == p.ordinal } } ?: listOf(p) }

    override fun isSelectedCell(cell: NotebookCellLines.Interval): Boolean = selectedCells.any { it.ordinal == cell.ordinal }

    override fun selectCell(cell: NotebookCellLines.Interval, makePrimary: Boolean) {
        // makePrimary is ignored and the single caret moves, so the cell selected before is
        // dropped; the notebooks module adds a caret at the cell instead.
        editor.caretModel.moveToLogicalPosition(LogicalPosition(cell.lines.first, 0))
    }

    /** The stand-in's editor has one caret, so there is no secondary selection to remove. */
    override fun removeSecondarySelections() {}

    /** The primary caret's cell stays selected; the stand-in has no other caret to remove. */
    override fun removeSelection(cell: NotebookCellLines.Interval) {}

    override fun selectSingleCell(cell: NotebookCellLines.Interval) = selectCell(cell, true)
}

private val SELECTION_MODEL_KEY: Key<NotebookCellSelectionModel> = Key.create(NotebookCellSelectionModel::class.java.name)

/** The editor's cell selection model; a caret-based one until another is put under its key. */
val Editor.cellSelectionModel: NotebookCellSelectionModel
    get() = SELECTION_MODEL_KEY.get(this) ?: CaretBasedCellSelectionModel(this).also { SELECTION_MODEL_KEY.set(this, it) }
