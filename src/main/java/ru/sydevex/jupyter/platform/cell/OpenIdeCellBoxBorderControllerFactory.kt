/*
 * Returns a box-border controller for a notebook cell only when the cell has an interval whose
 * start offset lies before its end offset, and returns null otherwise. Both the skip and the
 * creation are logged at info level with the cell type and offsets.
 */
package ru.sydevex.jupyter.platform.cell

import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.diagnostic.Logger

/**
 * SelfManagedControllerFactory that attaches a cell-boundary decorator for every
 * non-empty cell regardless of type (code / markdown / raw).
 */
class OpenIdeCellBoxBorderControllerFactory : SelfManagedControllerFactory {
  override fun createController(editorCell: EditorCell): SelfManagedCellController? {
    // A cell with no interval yields null without logging.
    val interval = editorCell.intervalOrNull ?: return null
    val type = interval.type
    val from = interval.getCellStartOffset(editorCell.editor)
    val to = interval.getCellEndOffset(editorCell.editor)
    // The check also rejects inverted ranges: for example, 10..10 or 12..10 are both skipped.
    if (from >= to) {
      LOG.info("BoxBorderFactory: skip empty cell type=$type interval=$from..$to")
      return null
    }
    LOG.info("BoxBorderFactory: create for $type cell $from..$to")
    return OpenIdeCellBoxBorderController(editorCell)
  }

  companion object {
    private val LOG = Logger.getInstance(OpenIdeCellBoxBorderControllerFactory::class.java)
  }
}
