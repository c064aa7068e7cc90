package ru.sydevex.jupyter.platform.cell

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.controllers.selfUpdate.common.NotebookCellSelfHighlighterController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.ExperimentalUI
import com.intellij.util.ui.JBUI
import ru.sydevex.jupyter.platform.ActiveCellFrame
import ru.sydevex.jupyter.platform.CellModeController
import ru.sydevex.jupyter.platform.NotebookCellInfo
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind
import ru.sydevex.jupyter.platform.NotebookColors
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Line2D

/**
 * Self-managed cell highlighter that paints the code cell background and the
 * active-cell frame. Its layer sits one above the notebook's cell background
 * highlight layer, so the frame is painted on top of it.
 */
class OpenIdeCellBoxBorderController(
  editorCell: EditorCell,
) : NotebookCellSelfHighlighterController(editorCell) {

  init {
    // Diagnostic: log every controller created for a cell.
    val interval = editorCell.intervalOrNull
    if (LOG.isDebugEnabled) {
      LOG.debug(
        "BoxBorder[ctor] editorImpl=${editor.hashCode()} " +
          "interval=${interval?.let { "${it.getCellStartOffset(editor)}..${it.getCellEndOffset(editor)}" } ?: "<null>"} " +
          "docLen=${editor.document.textLength}",
      )
    }
  }

  /**
   * One layer above the notebook's cell background highlight, so this frame and fill paint over
   * that background.
   */
  override fun getHighlighterLayer(): Int =
    NotebookUtil.getNotebookAppearance(editor).cellBackgroundHighlightLayer + 1

  override fun getTextAttribute(): TextAttributes {
    val attrs = TextAttributes()
    val type = editorCell.intervalOrNull?.type
    // Markdown cells and cells without an interval get empty attributes, so no background fill.
    if (type == CellType.CODE || type == CellType.RAW) {
      attrs.backgroundColor = NotebookColors.codeCellBackground
    }
    return attrs
  }

  override fun customizeHighlighter(cellHighlighter: RangeHighlighterEx) {
    cellHighlighter.customRenderer = CellBoxRenderer
    val interval = editorCell.intervalOrNull
    // Only code cells get the gutter shade; raw cells get the text-area background but nothing in
    // the gutter.
    if (interval?.type == CellType.CODE) {
      // Paint the code cell background into the gutter area via
      // LineMarkerRendererEx CUSTOM.
      cellHighlighter.lineMarkerRenderer = GutterCellShadeRenderer(editorCell)
    }
  }

  override fun dispose() {
    super.dispose()
  }

  /**
   * Paints the code cell background across the gutter strip to the right of
   * the whitespace separator, spanning the whole cell including its top
   * spacer and execution prompt inlays.
   */
  private class GutterCellShadeRenderer(private val cell: EditorCell) : LineMarkerRendererEx {

    override fun getPosition(): LineMarkerRendererEx.Position =
      LineMarkerRendererEx.Position.CUSTOM

    override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
      // The fill is computed from the cell's offsets rather than the per-line
      // `r` rect, so it covers the cell as a whole.
      val ed = editor as? EditorEx ?: return
      val interval = cell.intervalOrNull ?: return
      val gutter: EditorGutterComponentEx = ed.gutterComponentEx
      // In the new UI the fill starts one pixel right of the whitespace separator.
      val sepX = gutter.whitespaceSeparatorOffset + (if (ExperimentalUI.isNewUI()) 1 else 0)
      val stripW = gutter.width - sepX
      if (stripW <= 0) return

      val startOff = interval.getCellStartOffset(ed).coerceAtLeast(0)
      val endOff = interval.getCellEndOffset(ed).coerceAtMost(ed.document.textLength)
      if (startOff >= endOff) return

      var yTop = ed.offsetToXY(startOff).y
      // offsetToXY gives the top of the line holding endOff, so one line height is added to reach
      // that line's bottom.
      var yBottom = ed.offsetToXY(endOff).y + ed.lineHeight

      // Block inlays attached to this cell's range may extend outside its
      // lines: expand the fill to the top spacer and exec-prompt inlay bounds.
      val inlays = ed.inlayModel.getBlockElementsInRange(startOff, endOff + 1)
      // Renderers are matched by simple class name; renaming either class stops the fill from
      // growing over that inlay.
      inlays.firstOrNull { it.renderer.javaClass.simpleName == TOP_SPACER_RENDERER }
        ?.bounds?.let { yTop = minOf(yTop, it.y) }
      inlays.firstOrNull { it.renderer.javaClass.simpleName == EXEC_PROMPT_RENDERER }
        ?.bounds?.let { yBottom = maxOf(yBottom, it.y + it.height) }

      if (yBottom <= yTop) return

      // The Graphics is shared with other painters, so the colour is put back even if filling
      // throws.
      val old = g.color
      try {
        g.color = NotebookColors.codeCellBackground
        g.fillRect(sepX, yTop, stripW, yBottom - yTop)
      } finally {
        g.color = old
      }
    }
  }

  private object CellBoxRenderer : CustomHighlighterRenderer {
    override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
      if (!highlighter.isValid) return
      val start = highlighter.startOffset.coerceAtLeast(0)
      val end = highlighter.endOffset.coerceAtMost(editor.document.textLength)
      if (start >= end) return

      val doc = editor.document
      // The cell is resolved from the line of the highlighter start; a null result means no
      // background and no frame.
      val cell = NotebookCellInfoResolver.cellAtOrNull(
        doc,
        doc.getLineNumber(start),
      )

      val topY    = editor.offsetToXY(start).y
      // Bottom is the top of the last line plus one line height, so the last line is covered in
      // full.
      val bottomY = editor.offsetToXY(end).y + editor.lineHeight

      val g2 = g as Graphics2D

      // 1) Background strip up to the code inset — only for non-markdown cells.
      if (cell != null && cell.kind != NotebookCellKind.MARKDOWN) {
        val old = g2.color
        g2.color = NotebookColors.codeCellBackground
        g2.fillRect(0, topY, ActiveCellFrame.codeInset(), bottomY - topY)
        g2.color = old
      }

      // 2) Active-cell frame on top of the bg.
      paintActiveFrameIfNeeded(editor, cell, topY, bottomY, g2)
    }

    /** Vertical scrollbar width, or a scaled default when it can't be determined. */
    private fun getScrollbarWidth(editor: Editor): Int {
      val sb = (editor as? EditorEx)?.scrollPane?.verticalScrollBar
      return sb?.width ?: JBUI.scale(18)
    }

    private fun paintActiveFrameIfNeeded(
      editor: Editor,
      cell: NotebookCellInfo?,
      topYRaw: Int,
      bottomYRaw: Int,
      g2: Graphics2D,
    ) {
      if (cell == null) return
      val ctrl = CellModeController.get(editor) ?: return
      if (!ctrl.isActiveCell(cell.ordinal)) return

      // An active markdown cell gets the frame only in edit mode, and not
      // when its last line lies in a collapsed fold region.
      if (cell.kind == NotebookCellKind.MARKDOWN) {
        if (ctrl.mode == CellModeController.Mode.COMMAND) return
        val doc = editor.document
        // Clamped into 0..lineCount-1; for a document with no lines the index is 0.
        val lastLineIdx = cell.lastLine.coerceIn(0, (doc.lineCount - 1).coerceAtLeast(0))
        val probeOffset = doc.getLineStartOffset(lastLineIdx)
        // A collapsed region at the start of the last line means the cell is folded, so no frame.
        if (editor.foldingModel.getCollapsedRegionAtOffset(probeOffset) != null) return
      }

      val left  = ActiveCellFrame.leftX()
      val sbw   = getScrollbarWidth(editor)
      val visW  = editor.scrollingModel.visibleArea.width
      // The right edge stops one scaled pixel before the scrollbar and never goes negative; e.g.
      // visible width 800 with an 18 px scrollbar at scale 1 gives 781.
      val right = (visW - sbw - JBUI.scale(1)).coerceAtLeast(0)
      val topY  = topYRaw + JBUI.scale(1)
      val botY  = bottomYRaw - JBUI.scale(1)

      val oldC = g2.color
      val oldStroke = g2.stroke
      val oldAA = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = ActiveCellFrame.color
        g2.stroke = ActiveCellFrame.stroke()
        val arc = ActiveCellFrame.arc()
        // Code cells get only left and right lines over the raw span; the one-pixel inset applies
        // just to the rounded frame.
        if (cell.kind == NotebookCellKind.CODE) {
          g2.draw(Line2D.Float(left.toFloat(), topYRaw.toFloat(), left.toFloat(), bottomYRaw.toFloat()))
          g2.draw(Line2D.Float(right.toFloat(), topYRaw.toFloat(), right.toFloat(), bottomYRaw.toFloat()))
        } else {
          // drawRoundRect takes the arc's full diameter, hence arc * 2.
          g2.drawRoundRect(
            left, topY,
            /* w */ (right - left), /* h */ (botY - topY),
            arc * 2, arc * 2,
          )
        }
      } finally {
        g2.color = oldC
        g2.stroke = oldStroke
        // The antialiasing hint is put back only when one was set before.
        if (oldAA != null) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA)
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(OpenIdeCellBoxBorderController::class.java)

    // Class names of the block inlay renderers whose bounds extend the gutter fill.
    private const val EXEC_PROMPT_RENDERER = "ExecPromptRenderer"
    private const val TOP_SPACER_RENDERER = "TopSpacerRenderer"
  }
}
