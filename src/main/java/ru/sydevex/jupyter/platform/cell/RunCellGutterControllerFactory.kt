/*
 * Creates the run/stop gutter controller for code cells only; the notebook framework calls this
 * once per editor cell.
 */
package ru.sydevex.jupyter.platform.cell

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.ui.EditorCell

/**
 * Factory that emits a [RunCellGutterController] for every CODE cell.
 */
class RunCellGutterControllerFactory : SelfManagedControllerFactory {
    override fun createController(editorCell: EditorCell): SelfManagedCellController? {
        // A cell with no interval, or any type other than CODE, gets null and therefore no gutter
        // control.
        val interval = editorCell.intervalOrNull ?: return null
        if (interval.type != CellType.CODE) return null
        return RunCellGutterController(editorCell)
    }
}
