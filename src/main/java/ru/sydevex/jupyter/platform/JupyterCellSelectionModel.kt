/*
 * Wraps a caret-based notebook cell selection model and forwards every selection query and change
 * to it, except that a request to select a single code cell is dropped. The delegate is built from
 * the same editor by default, so the selection lives in that delegate and this class keeps no
 * state of its own. Each read of selected cells or regions reflects what the delegate holds at
 * that moment.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.CaretBasedCellSelectionModel
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.editor.Editor

/**
 * [NotebookCellSelectionModel], который делегирует к [CaretBasedCellSelectionModel],
 * но не выделяет код-ячейки через [selectSingleCell].
 */
internal class JupyterCellSelectionModel(
    private val editor: Editor,
    private val delegate: CaretBasedCellSelectionModel = CaretBasedCellSelectionModel(editor),
) : NotebookCellSelectionModel {

    /**
     * For a code cell the call returns without touching anything, so whatever was selected before
     * stays selected; only other cell types reach the delegate.
     */
    override fun selectSingleCell(cell: NotebookCellLines.Interval) {
        if (cell.type == CellType.CODE) return // код-ячейки не выделяем
        delegate.selectSingleCell(cell)
    }

    override fun isSelectedCell(cell: NotebookCellLines.Interval): Boolean =
        delegate.isSelectedCell(cell)

    /**
     * selectCell is not filtered, so a code cell can still become selected this way, including as
     * primary when makePrimary is true.
     */
    override fun selectCell(cell: NotebookCellLines.Interval, makePrimary: Boolean) {
        delegate.selectCell(cell, makePrimary)
    }

    override fun removeSecondarySelections() {
        delegate.removeSecondarySelections()
    }

    override fun removeSelection(cell: NotebookCellLines.Interval) {
        delegate.removeSelection(cell)
    }

    override val primarySelectedCell: NotebookCellLines.Interval
        get() = delegate.primarySelectedCell

    override val selectedCells: List<NotebookCellLines.Interval>
        get() = delegate.selectedCells

    override val primarySelectedRegion: List<NotebookCellLines.Interval>
        get() = delegate.primarySelectedRegion

    override val selectedRegions: List<List<NotebookCellLines.Interval>>
        get() = delegate.selectedRegions
}
