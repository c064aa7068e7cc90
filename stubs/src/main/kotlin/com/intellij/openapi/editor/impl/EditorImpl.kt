// Stand-in for the IntelliJ Platform: an editor over a document: caret, selection, folding, inlays, markup, and a
// Swing component that paints the text (plainly).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class EditorImpl(
    private val document: DocumentImpl,
    private val project: Project?,
    private val file: VirtualFile?,
    private val viewer: Boolean,
) : UserDataHolderBase(), Editor {
    @Volatile private var disposed = false
    /** Disposed with the editor; things that live as long as the editor hang here. */
    val disposable: Disposable = Disposer.newDisposable("Editor disposable")

    private val caret = CaretImpl()
    private val caretModel = CaretModelImpl()
    private val foldingModel = FoldingModelImpl()
    private val inlayModel = InlayModelImpl()
    private val markupModel = MarkupModelImpl()
    private val content = ContentComponent()
    private val component = JPanel(BorderLayout()).apply { add(JScrollPane(content), BorderLayout.CENTER) }

    override fun getDocument(): Document = document
    override fun getProject(): Project? = project
    override fun getVirtualFile(): VirtualFile? = file
    override fun isViewer(): Boolean = viewer
    override fun isDisposed(): Boolean = disposed
    override fun getComponent(): JComponent = component
    override fun getContentComponent(): JComponent = content
    override fun getCaretModel(): CaretModel = caretModel
    override fun getSelectionModel(): SelectionModel = caret
    override fun getFoldingModel(): FoldingModel = foldingModel
    override fun getInlayModel(): InlayModel = inlayModel
    override fun getMarkupModel(): MarkupModel = markupModel
    override fun getLineHeight(): Int = content.getFontMetrics(content.font).height

    override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
        val o = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(o)
        return LogicalPosition(line, o - document.getLineStartOffset(line))
    }

    override fun logicalPositionToOffset(pos: LogicalPosition): Int {
        if (pos.line >= document.lineCount) return document.textLength
        val start = document.getLineStartOffset(pos.line)
        return (start + pos.column).coerceAtMost(document.getLineEndOffset(pos.line))
    }

    fun release() {
        if (disposed) return
        disposed = true
        Disposer.dispose(disposable)
        caret.dispose()
        for (r in foldingModel.allFoldRegions) r.dispose()
        markupModel.removeAllHighlighters()
        for (i in inlayModel.getBlockElementsInRange(0, document.textLength) + inlayModel.getInlineElementsInRange(0, document.textLength)) Disposer.dispose(i)
    }

    override fun toString(): String = "EditorImpl(file=${file?.path})"

    /** The caret is a point marker: it moves with edits before it and stays put for text typed right after it. */
    private inner class CaretImpl : RangeMarkerImpl(document, 0, 0), Caret, SelectionModel {
        private var selection: RangeMarkerImpl? = null

        override fun getEditor(): Editor = this@EditorImpl
        override fun getOffset(): Int = startOffset.coerceIn(0, document.textLength)

        override fun moveToOffset(offset: Int) {
            val old = logicalPosition
            setPoint(offset.coerceIn(0, document.textLength))
            val new = logicalPosition
            if (old != new) caretModel.fire(CaretEvent(this, old, new))
        }

        override fun getLogicalPosition(): LogicalPosition = offsetToLogicalPosition(offset)
        override fun moveToLogicalPosition(pos: LogicalPosition) = moveToOffset(logicalPositionToOffset(pos))

        override fun getSelectionStart(): Int = selection?.takeIf { it.isValid }?.startOffset ?: offset
        override fun getSelectionEnd(): Int = selection?.takeIf { it.isValid }?.endOffset ?: offset
        override fun hasSelection(): Boolean = selection?.let { it.isValid && it.startOffset < it.endOffset } == true
        override fun getSelectedText(): String? = if (hasSelection()) document.text.substring(selectionStart, selectionEnd) else null

        override fun setSelection(startOffset: Int, endOffset: Int) {
            selection?.dispose()
            selection = RangeMarkerImpl(document, minOf(startOffset, endOffset), maxOf(startOffset, endOffset))
        }

        override fun removeSelection() {
            selection?.dispose()
            selection = null
        }

        override fun selectLineAtCaret() {
            val line = document.getLineNumber(offset)
            setSelection(document.getLineStartOffset(line), minOf(document.getLineEndOffset(line) + 1, document.textLength))
        }

        private var point = 0
        override fun getStartOffset(): Int = point
        override fun getEndOffset(): Int = point
        private fun setPoint(p: Int) { point = p }

        override fun documentChanged(offset: Int, oldLength: Int, newLength: Int) {
            point = when {
                offset + oldLength <= point && !(oldLength == 0 && offset == point) -> point + newLength - oldLength
                offset < point -> offset
                else -> point
            }
        }
    }

    private inner class CaretModelImpl : CaretModel {
        private val listeners = CopyOnWriteArrayList<CaretListener>()

        fun fire(e: CaretEvent) = listeners.forEach { it.caretPositionChanged(e) }

        override fun getPrimaryCaret(): Caret = caret
        override fun getCurrentCaret(): Caret = caret
        override fun getAllCarets(): List<Caret> = listOf(caret)
        override fun getCaretCount(): Int = 1
        override fun getOffset(): Int = caret.offset
        override fun moveToOffset(offset: Int) = caret.moveToOffset(offset)
        override fun getLogicalPosition(): LogicalPosition = caret.logicalPosition
        override fun moveToLogicalPosition(pos: LogicalPosition) = caret.moveToLogicalPosition(pos)
        override fun addCaretListener(listener: CaretListener) { listeners.add(listener) }
        override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
            listeners.add(listener)
            Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
        }
        override fun removeCaretListener(listener: CaretListener) { listeners.remove(listener) }
    }

    private inner class FoldRegionImpl(start: Int, end: Int, private val placeholder: String, private val neverExpands: Boolean) :
        RangeMarkerImpl(document, start, end), FoldRegion {
        @Volatile private var expanded = true
        override fun isExpanded(): Boolean = expanded
        override fun setExpanded(expanded: Boolean) {
            if (!(neverExpands && expanded)) this.expanded = expanded
            content.repaint()
        }
        override fun getPlaceholderText(): String = placeholder
        override fun getEditor(): Editor = this@EditorImpl
        override fun shouldNeverExpand(): Boolean = neverExpands
        override fun dispose() {
            super.dispose()
            foldingModel.regions.remove(this)
        }
    }

    inner class FoldingModelImpl : FoldingModel {
        internal val regions = CopyOnWriteArrayList<FoldRegion>()

        /** Used by the FoldingModelEx form too; null where the range is empty or crosses an existing region. */
        fun createFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String, neverExpands: Boolean): FoldRegion? {
            if (startOffset >= endOffset || endOffset > document.textLength) return null
            if (regions.any { it.startOffset < endOffset && startOffset < it.endOffset &&
                    !(it.startOffset <= startOffset && endOffset <= it.endOffset) && !(startOffset <= it.startOffset && it.endOffset <= endOffset) }) return null
            return FoldRegionImpl(startOffset, endOffset, placeholderText, neverExpands).also { regions.add(it) }
        }

        override fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? =
            createFoldRegion(startOffset, endOffset, placeholderText, false)

        override fun removeFoldRegion(region: FoldRegion) = region.dispose()
        override fun getAllFoldRegions(): Array<FoldRegion> = regions.filter { it.isValid }.sortedBy { it.startOffset }.toTypedArray()
        override fun getCollapsedRegionAtOffset(offset: Int): FoldRegion? =
            regions.firstOrNull { it.isValid && !it.isExpanded && it.startOffset <= offset && offset < it.endOffset }
        override fun isOffsetCollapsed(offset: Int): Boolean = getCollapsedRegionAtOffset(offset) != null
        override fun runBatchFoldingOperation(operation: Runnable) {
            operation.run()
            content.repaint()
        }
    }

    private inner class InlayImpl<T : EditorCustomElementRenderer>(
        offset: Int, private val renderer: T, private val placement: Inlay.Placement, private val relatesToPrecedingText: Boolean,
        val priority: Int,
    ) : RangeMarkerImpl(document, offset, offset), Inlay<T> {
        private var point = offset
        override fun getStartOffset(): Int = point
        override fun getEndOffset(): Int = point
        override fun documentChanged(offset: Int, oldLength: Int, newLength: Int) {
            point = when {
                offset + oldLength < point -> point + newLength - oldLength
                offset + oldLength == point && (oldLength > 0 || !relatesToPrecedingText) -> point + newLength - oldLength
                offset < point -> offset
                else -> point
            }
        }
        override fun getEditor(): Editor = this@EditorImpl
        override fun getRenderer(): T = renderer
        override fun getOffset(): Int = point
        override fun getPlacement(): Inlay.Placement = placement
        override fun getWidthInPixels(): Int = renderer.calcWidthInPixels(this)
        override fun getHeightInPixels(): Int = renderer.calcHeightInPixels(this)
        override fun update() = content.revalidate()
        override fun repaint() = content.repaint()
        override fun dispose() {
            super.dispose()
            inlayModel.inlays.remove(this)
        }
    }

    inner class InlayModelImpl : InlayModel {
        internal val inlays = CopyOnWriteArrayList<Inlay<*>>()

        override fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T> =
            InlayImpl(offset, renderer, Inlay.Placement.INLINE, relatesToPrecedingText, 0).also { inlays.add(it); content.revalidate() }

        override fun <T : EditorCustomElementRenderer> addBlockElement(
            offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T,
        ): Inlay<T> = InlayImpl(offset, renderer, if (showAbove) Inlay.Placement.ABOVE_LINE else Inlay.Placement.BELOW_LINE, relatesToPrecedingText, priority)
            .also { inlays.add(it); content.revalidate() }

        override fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> =
            inlays.filter { it.placement == Inlay.Placement.INLINE && it.offset in startOffset..endOffset }.sortedBy { it.offset }

        /** Block inlays on the lines the range touches, top to bottom (higher priority first on a line). */
        override fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> {
            val first = document.getLineStartOffset(document.getLineNumber(startOffset.coerceIn(0, document.textLength)))
            val last = document.getLineEndOffset(document.getLineNumber(endOffset.coerceIn(0, document.textLength)))
            return inlays.filter { it.placement != Inlay.Placement.INLINE && it.offset in first..last }
                .sortedWith(compareBy({ document.getLineNumber(it.offset) }, { if (it.placement == Inlay.Placement.ABOVE_LINE) 0 else 1 }, { -(it as InlayImpl<*>).priority }))
        }
    }

    private inner class HighlighterImpl(start: Int, end: Int, private val layer: Int, private val attributes: TextAttributes?, private val area: HighlighterTargetArea) :
        RangeMarkerImpl(document, start, end), RangeHighlighter {
        override fun getLayer(): Int = layer
        override fun getTargetArea(): HighlighterTargetArea = area
        override fun getTextAttributes(scheme: Any?): TextAttributes? = attributes
        override fun dispose() {
            super.dispose()
            markupModel.highlighters.remove(this)
        }
    }

    inner class MarkupModelImpl : MarkupModel {
        internal val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

        override fun getDocument(): Document = document

        override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
            HighlighterImpl(startOffset, endOffset, layer, textAttributes, targetArea).also { highlighters.add(it); content.repaint() }

        override fun addLineHighlighter(line: Int, layer: Int, textAttributes: TextAttributes?): RangeHighlighter =
            addRangeHighlighter(document.getLineStartOffset(line), document.getLineEndOffset(line), layer, textAttributes, HighlighterTargetArea.LINES_IN_RANGE)

        override fun removeHighlighter(highlighter: RangeHighlighter) = highlighter.dispose()
        override fun removeAllHighlighters() = highlighters.forEach { it.dispose() }
        override fun getAllHighlighters(): Array<RangeHighlighter> = highlighters.filter { it.isValid }.toTypedArray()
    }

    /** Paints the lines (collapsed folds as their placeholder), line backgrounds of highlighters, block inlays, the caret. */
    private inner class ContentComponent : JComponent() {
        init {
            font = Font(Font.MONOSPACED, Font.PLAIN, 13)
            background = Color.WHITE
            isOpaque = true
        }

        override fun getPreferredSize(): Dimension {
            val fm = getFontMetrics(font)
            val blocks = inlayModel.inlays.filter { it.placement != Inlay.Placement.INLINE }.sumOf { runCatching { it.heightInPixels }.getOrDefault(0) }
            val width = (0 until document.lineCount).maxOfOrNull { l -> fm.stringWidth(document.text.substring(document.getLineStartOffset(l), document.getLineEndOffset(l))) } ?: 0
            return Dimension(width + 20, document.lineCount * fm.height + blocks + 4)
        }

        override fun paintComponent(g: Graphics) {
            g.color = background
            g.fillRect(0, 0, width, height)
            val fm = g.getFontMetrics(font)
            g.font = font
            var y = 0
            var line = 0
            while (line < document.lineCount) {
                val start = document.getLineStartOffset(line)
                for (i in inlayModel.getBlockElementsInRange(start, start).filter { it.placement == Inlay.Placement.ABOVE_LINE }) y += i.heightInPixels
                var text = document.text.substring(start, document.getLineEndOffset(line))
                val fold = foldingModel.allFoldRegions.firstOrNull { !it.isExpanded && it.startOffset >= start && it.startOffset <= start + text.length }
                var next = line + 1
                if (fold != null) {
                    val endLine = document.getLineNumber(fold.endOffset)
                    text = text.substring(0, fold.startOffset - start) + fold.placeholderText + document.text.substring(fold.endOffset, document.getLineEndOffset(endLine))
                    next = endLine + 1
                }
                markupModel.allHighlighters.firstOrNull { it.getTextAttributes(null)?.backgroundColor != null && document.getLineNumber(it.startOffset) <= line && line <= document.getLineNumber(it.endOffset) }
                    ?.let { g.color = it.getTextAttributes(null)!!.backgroundColor; g.fillRect(0, y, width, fm.height) }
                g.color = Color.BLACK
                g.drawString(text, 4, y + fm.ascent)
                if (caret.offset in start..start + text.length && document.getLineNumber(caret.offset) == line) {
                    g.drawLine(4 + fm.stringWidth(text.substring(0, caret.offset - start)), y, 4 + fm.stringWidth(text.substring(0, caret.offset - start)), y + fm.height)
                }
                y += fm.height
                for (i in inlayModel.getBlockElementsInRange(start, start).filter { it.placement == Inlay.Placement.BELOW_LINE }) y += i.heightInPixels
                line = next
            }
        }
    }
}
