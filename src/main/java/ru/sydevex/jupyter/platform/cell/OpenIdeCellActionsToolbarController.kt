/*
 * Floats a toolbar of cell actions over the top-right corner of a notebook cell while the cell is
 * hovered or selected. Listeners on the cell's hover and selection state call updateVisibility.
 * That call either builds a panel holding the toolbar and inserts it into the editor's content
 * component, or removes the panel again. The panel is kept in a nullable field, so it exists only
 * while shown, and reposition recomputes its place from the cell's current bounds. The panel also
 * acts as the data provider, giving the actions the cell interval, editor and project.
 */
package ru.sydevex.jupyter.platform.cell

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.jupyterToolbars.JupyterCellActionsToolbar
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Rectangle

import javax.swing.JPanel

import org.intellij.lang.annotations.Language

/**
 * Controller to render a floating toolbar over a notebook cell that shows cell type-specific actions.
 */
class OpenIdeCellActionsToolbarController(private val cell: EditorCell) : SelfManagedCellController {
  private val editor: EditorImpl = cell.editor
  /**
   * Non-null only while the toolbar is attached; showToolbar and hideToolbar use it as the shown
   * flag, so repeated calls neither add a second panel nor remove twice.
   */
  private var panel: CellDataPanel? = null

  init {
    @Suppress("UnstableApiUsage") cell.isHovered.afterChange(this) { enabled ->
      updateVisibility()
    }
    @Suppress("UnstableApiUsage") cell.isSelected.afterChange(this) { enabled ->
      updateVisibility()
    }
    // Runs once at construction so a cell that is already hovered or selected gets its toolbar
    // without waiting for a state change.
    updateVisibility()
  }

  /** Shows/hides the toolbar by changing its parent editor component. */
  private fun updateVisibility() = when {
    (cell.isHovered.get() || cell.isSelected.get()) && actionGroup() != null -> showToolbar()
    else -> hideToolbar()
  }

  private fun showToolbar() {
    // Already shown, so only the position is refreshed; building again would stack a second panel
    // over the first.
    if (panel != null) {
      reposition()
      return
    }
    val actionGroup = actionGroup() ?: return

    CellDataPanel().also { panel ->
      val toolbar = JupyterCellActionsToolbar(actionGroup, panel) {
        reposition()
      }.also { it.setTargetComponent(panel) }
      toolbar.background = NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor()
      panel.add(toolbar, BorderLayout.CENTER)
      this@OpenIdeCellActionsToolbarController.panel = panel
      editor.contentComponent.add(panel, 0) // Render over other components
    }
    // The new panel has no bounds until reposition sets them, so it is not visible before this
    // call.
    reposition()
  }

  /** Places the panel horizontally on the right of the cell area and close to the top of the cell, then it moves along with the cell. */
  private fun reposition() {
    val cellPanel = panel ?: return
    val cellBounds = cell.view?.calculateBounds() ?: return
    val preferredSize = cellPanel.preferredSize
    // Right-aligns the panel inside the cell: with cell x 0, width 800, preferred width 120 and
    // scale 1, x is 800 - 120 - 10 = 670, and y is the cell top plus 4.
    val x = cellBounds.x + cellBounds.width - preferredSize.width - JBUI.scale(RIGHT_MARGIN)
    val y = cellBounds.y + JBUI.scale(TOP_MARGIN)
    val newBounds = Rectangle(x, y, preferredSize.width, preferredSize.height)
    // Bounds are assigned only when they change, so repeated calls from hover, inlay and toolbar
    // callbacks do not reset an unchanged layout.
    if (cellPanel.bounds != newBounds) cellPanel.bounds = newBounds
  }

  private fun hideToolbar() {
    val cellPanel = panel ?: return
    // Saved before removal so the vacated area can be repainted; removing a Swing child does not
    // repaint its old region.
    val oldBounds = cellPanel.bounds
    editor.contentComponent.remove(cellPanel)
    editor.contentComponent.repaint(oldBounds)
    this.panel = null
  }

  /**
   * Returns null for RAW cells, or when the group ID is unregistered or not an ActionGroup, and
   * updateVisibility then hides the toolbar. On each call it also flags the matching ellipsis
   * action.
   */
  private fun actionGroup(): ActionGroup? = when (cell.type) {
    CellType.CODE -> {
      hideEllipsisArrow(CODE_ELLIPSIS_GROUP)
      group(CODE_GROUP)
    }

    CellType.MARKDOWN -> {
      hideEllipsisArrow(MARKDOWN_ELLIPSIS_GROUP)
      group(MARKDOWN_GROUP)
    }

    CellType.RAW -> null
  }

  private fun group(id: String): ActionGroup? = ActionManager.getInstance().getAction(id) as? ActionGroup

  private fun hideEllipsisArrow(id: String) {
    // The flag goes on the action's template presentation rather than a per-toolbar copy; an
    // unregistered ID is skipped by the safe calls.
    ActionManager.getInstance().getAction(id)?.templatePresentation?.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)
  }

  override fun dispose() {
    hideToolbar()
  }

  /**
   * Inlay rebuilds can move the cell, so the panel follows it; when hidden, reposition returns at
   * once.
   */
  override fun checkAndRebuildInlays() {
    reposition()
  }

  companion object {
    /**
     * Both margins are unscaled points; reposition converts them with JBUI.scale.
     */
    private const val RIGHT_MARGIN = 10 // In points
    private const val TOP_MARGIN = 4 // In points
    @Language("devkit-action-id")
    private const val CODE_GROUP = "JupyterCodeCellToolbarCustomizeActionsGroup"

    @Language("devkit-action-id")
    private const val CODE_ELLIPSIS_GROUP = "Jupyter.AboveCodeCellAdditionalToolbar.Ellipsis"

    @Language("devkit-action-id")
    private const val MARKDOWN_GROUP = "Jupyter.AboveMarkdownCellAdditionalToolbar"

    @Language("devkit-action-id")
    private const val MARKDOWN_ELLIPSIS_GROUP = "Jupyter.AboveMarkdownCellAdditionalToolbar.Ellipsis"
  }

  /**
   * Transparent holder for the toolbar and its target component, so actions read their data from
   * uiDataSnapshot here.
   */
  private inner class CellDataPanel : JPanel(BorderLayout()), UiDataProvider {
    init {
      isOpaque = false
    }

    override fun uiDataSnapshot(sink: DataSink) {
      sink[NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL] = cell.intervalOrNull
      sink[NotebookDataContext.SHOW_TEXT] = true
      sink[CommonDataKeys.EDITOR] = editor
      editor.project?.let {
        sink[CommonDataKeys.PROJECT] = it
      }
      sink[PlatformCoreDataKeys.CONTEXT_COMPONENT] = this
    }
  }
}
