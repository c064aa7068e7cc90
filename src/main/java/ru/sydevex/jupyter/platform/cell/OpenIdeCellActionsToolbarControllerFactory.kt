/*
 * Attaches a floating actions toolbar controller to each code or markdown cell; RAW cells and
 * cells without an interval get no controller.
 */
package ru.sydevex.jupyter.platform.cell

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.ui.EditorCell

// Creates Controller, UX logic + data provider
class OpenIdeCellActionsToolbarControllerFactory : SelfManagedControllerFactory {
  /**
   * The elvis return exits the whole function with null when the cell has no interval, before the
   * type is checked.
   */
  override fun createController(editorCell: EditorCell): SelfManagedCellController? = when (editorCell.intervalOrNull?.type ?: return null) {
    CellType.RAW -> null
    else -> OpenIdeCellActionsToolbarController(editorCell)
  }
}
