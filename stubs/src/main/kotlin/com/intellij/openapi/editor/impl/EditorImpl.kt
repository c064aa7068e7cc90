// Stand-in for the IntelliJ Platform: an editor over a document: caret, selection, folding, inlays, markup, and a
// Swing component that paints the text (plainly), with a gutter (line numbers, marks, icons) and embedded components.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingGroup
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.LineNumberConverter
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.LineMarkerRenderer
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
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Keeps one editor over a DocumentImpl: a single caret that also serves as the selection model,
 * fold regions, inlays and highlighters, all held as range markers that shift with document edits.
 * computeLayout works out line and block-inlay positions from collapsed folds on every call, and
 * the coordinate conversions, the text and gutter painting and the placing of embedded components
 * all read it. Painting is plain: a fixed font, no syntax colouring, no painted selection, no soft
 * wraps, no tab expansion and no inline inlay widths, where IntelliJ's editor does all of these.
 */
open class EditorImpl(
    private val document: DocumentImpl,
    private val project: Project?,
    private val file: VirtualFile?,
    private val viewer: Boolean,
) : UserDataHolderBase(), EditorEx {
    @Volatile private var disposed = false
    /** Disposed with the editor; things that live as long as the editor hang here. */
    val disposable: Disposable = Disposer.newDisposable("Editor disposable")

    private val caret = CaretImpl()
    private val caretModel = CaretModelImpl()
    private val foldingModel = FoldingModelImpl()
    private val inlayModel = InlayModelImpl()
    private val markupModel = MarkupModelImpl()
    private val content = ContentComponent()
    private val gutter = GutterImpl()
    private val scrollPane = JScrollPane(content).apply { setRowHeaderView(gutter) }
    private val component = JPanel(BorderLayout()).apply { add(scrollPane, BorderLayout.CENTER) }
    private val settings = SettingsImpl()
    private val scheme = SchemeImpl()
    private val scrollingModel = object : ScrollingModel {
        override fun getVisibleArea(): Rectangle = scrollPane.viewport.viewRect
        override fun scrollVertically(scrollOffset: Int) {
            scrollPane.viewport.viewPosition = Point(scrollPane.viewport.viewPosition.x, scrollOffset)
        }

        // In this stub this scrolls only vertically, while IntelliJ's scrolling model also scrolls
        // horizontally to bring the caret into view.
        override fun scrollToCaret(scrollType: ScrollType) {
            val caretY = offsetToXY(caret.offset).y
            val view = scrollPane.viewport.viewRect
            val target = when (scrollType) {
                ScrollType.CENTER, ScrollType.CENTER_UP, ScrollType.CENTER_DOWN -> caretY - (view.height - getLineHeight()) / 2
                else -> if (caretY < view.y) caretY else if (caretY + getLineHeight() > view.y + view.height) caretY + getLineHeight() - view.height else view.y
            }
            scrollVertically(target.coerceAtLeast(0))
        }
    }

    /** The text area's background. */
    var backgroundColor: Color
        get() = content.background
        set(value) { content.background = value; content.repaint() }

    override fun getDocument(): DocumentEx = document
    override fun getProject(): Project? = project
    override fun getVirtualFile(): VirtualFile? = file
    override fun isViewer(): Boolean = viewer
    override fun isDisposed(): Boolean = disposed
    override fun getComponent(): JComponent = component
    override fun getContentComponent(): JComponent = content
    override fun getCaretModel(): CaretModel = caretModel
    override fun getSelectionModel(): SelectionModel = caret
    override fun getFoldingModel(): FoldingModelEx = foldingModel
    override fun getInlayModel(): InlayModel = inlayModel
    override fun getMarkupModel(): MarkupModelEx = markupModel
    /**
     * This stub returns the editor's own markup model here, unlike IntelliJ, where the filtered
     * document markup model is separate from getMarkupModel and holds the document-level
     * highlighters shared by every editor of the document.
     */
    override fun getFilteredDocumentMarkupModel(): MarkupModelEx = markupModel
    override fun getLineHeight(): Int = content.getFontMetrics(content.font).height
    override fun getScrollingModel(): ScrollingModel = scrollingModel
    override fun getSettings(): EditorSettings = settings
    override fun getColorsScheme(): EditorColorsScheme = scheme
    override fun getGutter(): GutterImpl = gutter
    override fun getGutterComponentEx(): EditorGutterComponentEx = gutter
    override fun getScrollPane(): JScrollPane = scrollPane
    private var kind: EditorKind? = null
    override fun getEditorKind(): EditorKind = kind ?: if (file != null) EditorKind.MAIN_EDITOR else EditorKind.UNTYPED

    /** Set by the part of the host that makes the editor for a special use (e.g. a diff viewer). */
    fun setEditorKind(kind: EditorKind) {
        this.kind = kind
    }

    /** Picks up changed settings and scheme colours. */
    fun reinitSettings() {
        content.repaint()
        gutter.revalidate()
        gutter.repaint()
    }

    override fun offsetToXY(offset: Int): Point {
        val o = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(o)
        val l = computeLayout()
        val x = if (l.visibleLines.contains(line)) content.textX(document.text.substring(document.getLineStartOffset(line), o)) else content.textX("")
        return Point(x, l.lineY[line])
    }

    /** The visual line (folded lines join the one their fold starts on) at [y] in the content component. */
    fun yToVisualLine(y: Int): Int = computeLayout().let { l -> (l.visibleLines.indexOfLast { l.lineY[it] <= y }).coerceAtLeast(0) }

    /** The visual line [offset] is on (a folded line counts as the line its fold starts on). */
    fun offsetToVisualLine(offset: Int, beforeSoftWrap: Boolean): Int {
        // beforeSoftWrap is ignored because this stub has no soft wraps, so visual lines differ
        // from logical lines only through collapsed folds.
        val line = document.getLineNumber(offset.coerceIn(0, document.textLength))
        return computeLayout().visibleLines.indexOfLast { it <= line }.coerceAtLeast(0)
    }

    /** The y of [visualLine]'s top in the content component. */
    fun visualLineToY(visualLine: Int): Int {
        val l = computeLayout()
        return if (l.visibleLines.isEmpty()) 0 else l.lineY[l.visibleLines[visualLine.coerceIn(0, l.visibleLines.size - 1)]]
    }

    /** Where [pos] is drawn; columns past the line's end count as spaces. */
    fun visualPositionToXY(pos: VisualPosition): Point {
        val line = visualToLogicalPosition(pos).line
        val text = if (line < document.lineCount) document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line)) else ""
        return Point(content.textX(text.take(pos.column).padEnd(pos.column)), visualLineToY(pos.line))
    }

    fun visualToLogicalPosition(pos: VisualPosition): LogicalPosition {
        val lines = computeLayout().visibleLines
        return LogicalPosition(lines[pos.line.coerceIn(0, lines.size - 1)], pos.column)
    }

    fun addFocusListener(listener: FocusChangeListener, parentDisposable: Disposable) {
        val swing = object : FocusListener {
            override fun focusGained(e: FocusEvent) = listener.focusGained(this@EditorImpl)
            override fun focusLost(e: FocusEvent) = listener.focusLost(this@EditorImpl)
        }
        content.addFocusListener(swing)
        Disposer.register(parentDisposable, Disposable { content.removeFocusListener(swing) })
    }

    /** Mouse events of the text area, with the logical position under the pointer. */
    fun addEditorMouseListener(listener: EditorMouseListener, parentDisposable: Disposable) {
        val swing = object : MouseAdapter() {
            private fun event(e: MouseEvent): EditorMouseEvent {
                // The column is always 0 and the area always EDITING_AREA, and only presses,
                // clicks and releases on the text area reach the listener, whereas IntelliJ's
                // editor also reports gutter areas and the column under the pointer.
                val line = visualToLogicalPosition(VisualPosition(yToVisualLine(e.y), 0)).line
                return EditorMouseEvent(this@EditorImpl, e, EditorMouseEventArea.EDITING_AREA, LogicalPosition(line, 0))
            }
            override fun mousePressed(e: MouseEvent) = listener.mousePressed(event(e))
            override fun mouseClicked(e: MouseEvent) = listener.mouseClicked(event(e))
            override fun mouseReleased(e: MouseEvent) = listener.mouseReleased(event(e))
        }
        content.addMouseListener(swing)
        Disposer.register(parentDisposable, Disposable { content.removeMouseListener(swing) })
    }

    /**
     * Where lines and block inlays are drawn: the y of each logical line (lines hidden in a collapsed fold get that
     * of the line it starts on), the lines shown, and the bounds of the block inlays shown (those above a shown line,
     * those below it or below a line folded into it).
     */
    internal class Layout(val lineY: IntArray, val visibleLines: List<Int>, val inlayBounds: Map<Inlay<*>, Rectangle>, val height: Int)

    internal fun computeLayout(): Layout {
        val lineHeight = lineHeight
        val width = maxOf(content.width, content.textWidth())
        val lineY = IntArray(document.lineCount)
        val visible = ArrayList<Int>()
        val bounds = HashMap<Inlay<*>, Rectangle>()
        val folds = foldingModel.allFoldRegions.filter { !it.isExpanded }
        var y = 0
        var line = 0
        fun place(inlay: Inlay<*>) {
            val h = runCatching { inlay.heightInPixels }.getOrDefault(0)
            bounds[inlay] = Rectangle(0, y, width, h)
            y += h
        }
        while (line < document.lineCount) {
            val start = document.getLineStartOffset(line)
            val end = document.getLineEndOffset(line)
            inlayModel.getBlockElementsInRange(start, start).filter { it.placement == Inlay.Placement.ABOVE_LINE }.forEach(::place)
            val fold = folds.firstOrNull { it.startOffset in start..end }
            val last = if (fold != null) maxOf(line, document.getLineNumber(fold.endOffset)) else line
            visible.add(line)
            for (l in line..last) lineY[l] = y
            y += lineHeight
            for (l in line..last) {
                val s = document.getLineStartOffset(l)
                inlayModel.getBlockElementsInRange(s, s).filter { it.placement == Inlay.Placement.BELOW_LINE }.forEach(::place)
            }
            line = last + 1
        }
        return Layout(lineY, visible, bounds, y)
    }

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
        /**
         * Always one caret in this stub, while IntelliJ's caret model supports multiple carets.
         */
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

    inner class FoldingModelImpl : FoldingModelEx {
        internal val regions = CopyOnWriteArrayList<FoldRegion>()

        /** Used by the FoldingModelEx form too; null where the range is empty or crosses an existing region. */
        fun createFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String, neverExpands: Boolean): FoldRegion? {
            if (startOffset >= endOffset || endOffset > document.textLength) return null
            if (regions.any { it.startOffset < endOffset && startOffset < it.endOffset &&
                    !(it.startOffset <= startOffset && endOffset <= it.endOffset) && !(startOffset <= it.startOffset && it.endOffset <= endOffset) }) return null
            return FoldRegionImpl(startOffset, endOffset, placeholderText, neverExpands).also { regions.add(it) }
        }

        /**
         * The folding group is ignored, so regions of one group do not expand or collapse together
         * as they do in IntelliJ.
         */
        override fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: FoldingGroup?, neverExpands: Boolean): FoldRegion? =
            createFoldRegion(startOffset, endOffset, placeholder, neverExpands)

        override fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? =
            createFoldRegion(startOffset, endOffset, placeholderText, false)

        override fun removeFoldRegion(region: FoldRegion) = region.dispose()
        override fun getAllFoldRegions(): Array<FoldRegion> = regions.filter { it.isValid }.sortedBy { it.startOffset }.toTypedArray()
        override fun getCollapsedRegionAtOffset(offset: Int): FoldRegion? =
            regions.firstOrNull { it.isValid && !it.isExpanded && it.startOffset <= offset && offset < it.endOffset }
        override fun isOffsetCollapsed(offset: Int): Boolean = getCollapsedRegionAtOffset(offset) != null
        /**
         * This stub has no check that folding changes run inside this call, while IntelliJ's
         * folding model logs an error when regions are added or removed outside a batch folding
         * operation.
         */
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
        override fun getBounds(): Rectangle? = if (isValid) computeLayout().inlayBounds[this] else null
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

        /** Block inlays on the lines the range touches, top to bottom (on a line, higher priority closer to its text). */
        override fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> {
            val first = document.getLineStartOffset(document.getLineNumber(startOffset.coerceIn(0, document.textLength)))
            val last = document.getLineEndOffset(document.getLineNumber(endOffset.coerceIn(0, document.textLength)))
            return inlays.filter { it.placement != Inlay.Placement.INLINE && it.offset in first..last }
                .sortedWith(compareBy({ document.getLineNumber(it.offset) }, { if (it.placement == Inlay.Placement.ABOVE_LINE) 0 else 1 },
                    { (it as InlayImpl<*>).priority.toLong().let { p -> if (it.placement == Inlay.Placement.ABOVE_LINE) p else -p } }))
        }
    }

    private inner class HighlighterImpl(start: Int, end: Int, private val layer: Int, private val attributes: TextAttributes?, private val area: HighlighterTargetArea) :
        RangeMarkerImpl(document, start, end), RangeHighlighterEx {
        private var gutterIcon: GutterIconRenderer? = null
        private var lineMarker: LineMarkerRenderer? = null
        private var custom: CustomHighlighterRenderer? = null
        override fun getLayer(): Int = layer
        override fun getTargetArea(): HighlighterTargetArea = area
        override fun getTextAttributes(scheme: Any?): TextAttributes? = attributes
        override fun getGutterIconRenderer(): GutterIconRenderer? = gutterIcon
        override fun setGutterIconRenderer(renderer: GutterIconRenderer?) { gutterIcon = renderer; markupModel.changed(this) }
        override fun getLineMarkerRenderer(): LineMarkerRenderer? = lineMarker
        override fun setLineMarkerRenderer(renderer: LineMarkerRenderer?) { lineMarker = renderer; markupModel.changed(this) }
        override fun getCustomRenderer(): CustomHighlighterRenderer? = custom
        override fun setCustomRenderer(renderer: CustomHighlighterRenderer?) { custom = renderer; markupModel.changed(this) }
        override fun dispose() {
            super.dispose()
            markupModel.highlighters.remove(this)
        }
    }

    inner class MarkupModelImpl : MarkupModelEx {
        internal val highlighters = CopyOnWriteArrayList<RangeHighlighter>()
        internal val listeners = CopyOnWriteArrayList<MarkupModelListener>()

        override fun getDocument(): Document = document

        override fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener) {
            listeners.add(listener)
            Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
        }

        internal fun changed(h: RangeHighlighterEx) {
            listeners.forEach { it.attributesChanged(h, true, false) }
            content.repaint()
            gutter.repaint()
        }

        override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
            HighlighterImpl(startOffset, endOffset, layer, textAttributes, targetArea).also { h ->
                highlighters.add(h)
                listeners.forEach { it.afterAdded(h) }
                content.repaint()
            }

        override fun addLineHighlighter(line: Int, layer: Int, textAttributes: TextAttributes?): RangeHighlighter =
            addRangeHighlighter(document.getLineStartOffset(line), document.getLineEndOffset(line), layer, textAttributes, HighlighterTargetArea.LINES_IN_RANGE)

        override fun removeHighlighter(highlighter: RangeHighlighter) = highlighter.dispose()
        override fun removeAllHighlighters() = highlighters.forEach { it.dispose() }
        override fun getAllHighlighters(): Array<RangeHighlighter> = highlighters.filter { it.isValid }.toTypedArray()
    }

    /**
     * Paints the lines (collapsed folds as their placeholder), line backgrounds of highlighters, the caret row, block
     * inlays, custom highlighter renderers and the caret; lays embedded components out over their inlays.
     */
    private inner class ContentComponent : JComponent() {
        init {
            // The font is fixed here and ignores the colour scheme's editor font name and size,
            // which IntelliJ's editor uses for its text.
            font = Font(Font.MONOSPACED, Font.PLAIN, 13)
            background = Color.WHITE
            isOpaque = true
            isFocusable = true
        }

        fun textX(prefix: String): Int = insets.left + 4 + getFontMetrics(font).stringWidth(prefix)

        fun textWidth(): Int {
            val fm = getFontMetrics(font)
            val widest = (0 until document.lineCount).maxOfOrNull { l -> fm.stringWidth(document.text.substring(document.getLineStartOffset(l), document.getLineEndOffset(l))) } ?: 0
            return insets.left + widest + 20
        }

        override fun getPreferredSize(): Dimension = Dimension(textWidth(), computeLayout().height + 4)

        override fun doLayout() {
            val bounds = computeLayout().inlayBounds
            for (c in components) {
                val inlay = (c as? JComponent)?.getClientProperty(EditorEmbeddedComponentManager.INLAY) as? Inlay<*> ?: continue
                c.bounds = bounds[inlay] ?: Rectangle()
            }
        }

        override fun paintComponent(g: Graphics) {
            g.color = background
            g.fillRect(0, 0, width, height)
            val fm = g.getFontMetrics(font)
            g.font = font
            val l = computeLayout()
            for (line in l.visibleLines) {
                val y = l.lineY[line]
                val start = document.getLineStartOffset(line)
                var text = document.text.substring(start, document.getLineEndOffset(line))
                val fold = foldingModel.allFoldRegions.firstOrNull { !it.isExpanded && it.startOffset >= start && it.startOffset <= start + text.length }
                if (fold != null) {
                    val endLine = document.getLineNumber(fold.endOffset)
                    text = text.substring(0, fold.startOffset - start) + fold.placeholderText + document.text.substring(fold.endOffset, document.getLineEndOffset(endLine))
                }
                // Only the first highlighter with a background colour is painted per line, and it
                // fills the whole line whatever its target area, while IntelliJ layers all
                // highlighters and paints an EXACT_RANGE highlighter over its range only;
                // foreground and effect attributes are not painted here.
                markupModel.allHighlighters.firstOrNull { it.getTextAttributes(null)?.backgroundColor != null && document.getLineNumber(it.startOffset) <= line && line <= document.getLineNumber(it.endOffset) }
                    ?.let { g.color = it.getTextAttributes(null)!!.backgroundColor; g.fillRect(0, y, width, fm.height) }
                val caretHere = caret.offset in start..start + text.length && document.getLineNumber(caret.offset) == line
                val caretRow = scheme.getColor(com.intellij.openapi.editor.colors.EditorColors.CARET_ROW_COLOR)
                if (caretHere && settings.isCaretRowShown && caretRow != null) { g.color = caretRow; g.fillRect(0, y, width, fm.height) }
                g.color = scheme.defaultForeground
                g.drawString(text, textX(""), y + fm.ascent)
                if (caretHere) {
                    val x = textX(text.substring(0, caret.offset - start))
                    g.drawLine(x, y, x, y + fm.height)
                }
            }
            for ((inlay, r) in l.inlayBounds) {
                if (inlay.renderer !is EditorEmbeddedComponentManager.EmbeddedRenderer) runCatching { inlay.renderer.paint(inlay, g, r, TextAttributes()) }
            }
            for (h in markupModel.allHighlighters) h.customRenderer?.let { r -> runCatching { r.paint(this@EditorImpl, h, g) } }
        }
    }

    /** Line numbers (through the converter, if one is set), highlighters' gutter marks and icons. */
    inner class GutterImpl : EditorGutterComponentEx() {
        private var converter: LineNumberConverter? = null

        override fun setLineNumberConverter(converter: LineNumberConverter) {
            this.converter = converter
            repaint()
        }

        override fun getWhitespaceSeparatorOffset(): Int = width - SEPARATOR_FROM_RIGHT

        override fun getPreferredSize(): Dimension {
            val numbers = if (settings.isLineNumbersShown) getFontMetrics(content.font).stringWidth("0".repeat(document.lineCount.toString().length)) + 8 else 0
            return Dimension(numbers + ICONS_WIDTH + SEPARATOR_FROM_RIGHT, content.preferredSize.height)
        }

        override fun paintComponent(g: Graphics) {
            g.color = content.background
            g.fillRect(0, 0, width, height)
            val l = computeLayout()
            val fm = g.getFontMetrics(content.font)
            g.font = content.font
            for (line in l.visibleLines) {
                val y = l.lineY[line]
                // Numbers are always drawn at the left edge, before the icons, whatever
                // isLineNumbersAfterIcons says, while IntelliJ's gutter honours that setting.
                if (settings.isLineNumbersShown) {
                    val number = converter?.let { runCatching { it.convert(this@EditorImpl, line + 1) }.getOrNull() } ?: if (converter == null) line + 1 else null
                    if (number != null) { g.color = Color.GRAY; g.drawString(number.toString(), 4, y + fm.ascent) }
                }
            }
            for (h in markupModel.allHighlighters) {
                if (!h.isValid) continue
                val top = l.lineY[document.getLineNumber(h.startOffset)]
                val bottom = l.lineY[document.getLineNumber(h.endOffset)] + lineHeight
                h.lineMarkerRenderer?.let { r -> runCatching { r.paint(this@EditorImpl, g, Rectangle(whitespaceSeparatorOffset, top, SEPARATOR_FROM_RIGHT, bottom - top)) } }
                h.gutterIconRenderer?.icon?.paintIcon(this, g, whitespaceSeparatorOffset - ICONS_WIDTH, top)
            }
        }
    }

    private inner class SettingsImpl : EditorSettings {
        private var caretRow = true
        private var additionalColumns = 0
        private var rightMargin = true
        private var lineNumbers = true
        private var numbersAfterIcons = false
        override fun isCaretRowShown(): Boolean = caretRow
        override fun setCaretRowShown(shown: Boolean) { caretRow = shown; content.repaint() }
        override fun getAdditionalColumnsCount(): Int = additionalColumns
        /**
         * The additional column count, the right-margin flag and the numbers-after-icons flag are
         * only stored here, and nothing in this editor reads them, while IntelliJ's editor widens
         * its area, draws the right margin and orders the gutter by them.
         */
        override fun setAdditionalColumnsCount(count: Int) { additionalColumns = count }
        override fun isRightMarginShown(): Boolean = rightMargin
        override fun setRightMarginShown(shown: Boolean) { rightMargin = shown }
        override fun isLineNumbersShown(): Boolean = lineNumbers
        override fun setLineNumbersShown(shown: Boolean) { lineNumbers = shown; gutter.revalidate() }
        override fun isLineNumbersAfterIcons(): Boolean = numbersAfterIcons
        override fun setLineNumbersAfterIcons(after: Boolean) { numbersAfterIcons = after }
        /**
         * Fixed at 120 with the project ignored in this stub, while IntelliJ takes the right
         * margin from the code style settings for the project.
         */
        override fun getRightMargin(project: Project?): Int = 120
    }

    /** The global scheme, with the colours set on this editor in place of its own. */
    private inner class SchemeImpl : EditorColorsScheme {
        private val colors = java.util.concurrent.ConcurrentHashMap<ColorKey, Color>()
        private val global get() = EditorColorsManager.getInstance().globalScheme
        override fun getName(): String = global.name
        override fun getDefaultBackground(): Color = global.defaultBackground
        override fun getDefaultForeground(): Color = global.defaultForeground
        override fun getColor(key: ColorKey): Color? = colors[key] ?: global.getColor(key)
        override fun setColor(key: ColorKey, color: Color?) { if (color == null) colors.remove(key) else colors[key] = color }
        override fun getAttributes(key: TextAttributesKey): TextAttributes? = global.getAttributes(key)
        override fun getEditorFontName(): String = global.editorFontName
        override fun getEditorFontSize(): Int = global.editorFontSize
    }

    private companion object {
        const val ICONS_WIDTH = 16
        const val SEPARATOR_FROM_RIGHT = 8
    }
}
