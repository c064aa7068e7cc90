/*
 * Adds two block inlays per code cell of a notebook editor and repaints them as execution state
 * changes. One instance is stored on each editor under KEY. install hooks a document listener that
 * reconciles the inlays at once for line-break edits and later for other edits. rebuildIfChanged
 * keeps two maps, keyed by cell ordinal, in step with the current code cells, reusing inlays whose
 * anchor offset is unchanged. The renderers read the running set and the execution counts stored
 * on the editor's notebook file, and they ask CellModeController whether to draw the active
 * frame's top or bottom half. setRunning updates the running set, repaints, and then notifies the
 * running listeners registered on the editor.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ui.JBUI
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.util.concurrent.ConcurrentHashMap
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/** Vertical scrollbar width, or a fallback on non-[EditorEx] editors. */
private fun Editor.getScrollbarWidth(): Int =
    (this as? EditorEx)?.scrollPane?.verticalScrollBar?.width ?: JBUI.scale(18)

/**
 * Decorates a notebook editor's code cells with two block inlays each:
 *
 *  - spacer row      : block inlay above `firstLine` (height = [ActiveCellFrame.vInset]);
 *                      paints an empty code-cell-coloured row and the top corners of the
 *                      active frame.
 *  - prompt row      : block inlay after `lastLine`, painting `[N]` / `[*]` over the
 *                      coloured background; doubles as the bottom frame row.
 */
internal class CellExecutionAnnotations private constructor(private val editor: EditorImpl) {

    // A ConcurrentHashMap key set, so the adds and removes in setRunning and the contains checks
    // in the renderers need no extra locking.
    private val runningOrdinals: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val promptByOrdinal: MutableMap<Int, Inlay<*>> = mutableMapOf()
    private val topSpacerByOrdinal: MutableMap<Int, Inlay<*>> = mutableMapOf()
    // Counts the rebuild attempts made while cells cannot be resolved, over the whole life of this
    // instance. After 10 such attempts, another null result no longer reschedules.
    private var notReadyRetries: Int = 0

    // The repaint and the listener calls are both posted through invokeLater, and the listeners
    // run only if the editor is still alive.
    fun setRunning(ordinal: Int, running: Boolean) {
        if (running) runningOrdinals.add(ordinal) else runningOrdinals.remove(ordinal)
        repaint()
        ApplicationManager.getApplication().invokeLater {
            if (editor.isDisposed) return@invokeLater
            editor.getUserData(RUNNING_LISTENERS_KEY)?.forEach { it.run() }
        }
    }

    fun isRunning(ordinal: Int): Boolean = runningOrdinals.contains(ordinal)

    // update() makes the editor recompute each inlay's size, so a prompt row grows from vInset to
    // lineHeight + vInset once its cell starts running or gets a count.
    fun repaint() {
        ApplicationManager.getApplication().invokeLater {
            if (editor.isDisposed) return@invokeLater
            promptByOrdinal.values.forEach { if (it.isValid) it.update() }
            topSpacerByOrdinal.values.forEach { if (it.isValid) it.update() }
            editor.contentComponent.repaint()
        }
    }

    internal fun scheduleRebuild() {
        ApplicationManager.getApplication().invokeLater {
            if (editor.isDisposed) return@invokeLater
            rebuildIfChanged()
        }
    }

    // Stale ordinals are disposed first. Then each code cell gets a spacer at the start of its
    // first line and a prompt after its last line. An inlay is reused only while it is valid and
    // still at the same offset.
    internal fun rebuildIfChanged() {
        val cells = NotebookCellInfoResolver.allCellsOrNull(editor.document)
            ?.filter { it.kind == NotebookCellKind.CODE }
        if (cells == null) {
            // The post-increment allows attempts while the counter is 0..9, that is, 10 deferred
            // retries.
            if (notReadyRetries++ < 10) scheduleRebuild()
            return
        }
        val doc = editor.document
        val ordinalsWanted = cells.mapTo(HashSet()) { it.ordinal }

        // Taking the union of both key sets cleans an ordinal even when it appears in only one
        // map.
        val disposeAll = (promptByOrdinal.keys + topSpacerByOrdinal.keys).toSet()
        for (ord in disposeAll) {
            if (ord !in ordinalsWanted) {
                promptByOrdinal.remove(ord)?.let { if (it.isValid) Disposer.dispose(it) }
                topSpacerByOrdinal.remove(ord)?.let { if (it.isValid) Disposer.dispose(it) }
            }
        }

        for (cell in cells) {
            // Spacer row above `firstLine`.
            val firstLineClamped = cell.firstLine.coerceIn(0, (doc.lineCount - 1).coerceAtLeast(0))
            val topAnchor = doc.getLineStartOffset(firstLineClamped)
            val existingTop = topSpacerByOrdinal[cell.ordinal]
            if (existingTop == null || !existingTop.isValid || existingTop.offset != topAnchor) {
                existingTop?.let { if (it.isValid) Disposer.dispose(it) }
                // showAbove = true places the spacer over the cell's first line;
                // relatesToPrecedingText = false keeps it with the text that follows the anchor.
                editor.inlayModel.addBlockElement(
                    topAnchor,
                    /* relatesToPrecedingText = */ false,
                    /* showAbove = */ true,
                    TOP_SPACER_PRIORITY,
                    TopSpacerRenderer(cell.ordinal)
                )?.let { topSpacerByOrdinal[cell.ordinal] = it }
            }

            // Prompt + bottom-frame row after `lastLine`.
            val lastLineClamped = cell.lastLine.coerceIn(0, (doc.lineCount - 1).coerceAtLeast(0))
            val anchor = doc.getLineEndOffset(lastLineClamped)
            val existing = promptByOrdinal[cell.ordinal]
            if (existing != null && existing.isValid && existing.offset == anchor) {
                // Only the prompt is skipped here; the spacer for this cell was already reconciled
                // above.
                continue
            }
            existing?.let { if (it.isValid) Disposer.dispose(it) }
            val firstLine = (cell.firstLine + 1).coerceAtMost(lastLineClamped)
            val inlay = editor.inlayModel.addBlockElement(
                anchor,
                /* relatesToPrecedingText = */ true,
                /* showAbove = */ false,
                EXEC_PROMPT_PRIORITY,
                ExecPromptRenderer(cell.ordinal, firstLine)
            )
            // A failed add leaves no entry, so the next rebuild tries this cell again.
            if (inlay != null) promptByOrdinal[cell.ordinal] = inlay
        }
    }

    // Called when the editor is disposed; it drops both kinds of inlay and empties the maps.
    private fun disposeInlays() {
        promptByOrdinal.values.forEach { if (it.isValid) Disposer.dispose(it) }
        topSpacerByOrdinal.values.forEach { if (it.isValid) Disposer.dispose(it) }
        promptByOrdinal.clear()
        topSpacerByOrdinal.clear()
    }

    // Returns null unless the editor's file is a LightVirtualFile carrying ORIGINAL_NOTEBOOK_KEY.
    // Without a notebook, rows take the idle height and no count is shown.
    private fun notebook(ed: Editor): Notebook? {
        val file = ed.virtualFile as? LightVirtualFile ?: return null
        return file.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
    }

    private inner class ExecPromptRenderer(
        private val ordinal: Int,
        private val codeLine: Int,
    ) : EditorCustomElementRenderer {

        override fun calcWidthInPixels(inlay: Inlay<*>): Int {
            val ed = inlay.editor
            val scrollbarW = ed.getScrollbarWidth()
            // Spans the visible width minus the scrollbar, with a floor of 48 scaled px.
            return (ed.scrollingModel.visibleArea.width - scrollbarW).coerceAtLeast(JBUI.scale(48))
        }

        override fun calcHeightInPixels(inlay: Inlay<*>): Int {
            val ed = inlay.editor as? EditorImpl ?: return inlay.editor.lineHeight
            return rowHeight(ed)
        }

        /**
         * A cell that is neither running nor executed keeps a row of [ActiveCellFrame.vInset]
         * height; otherwise one editor line is added for the prompt.
         */
        private fun rowHeight(ed: EditorImpl): Int {
            val notebook = notebook(ed)
            val cell = notebook?.cells?.getOrNull(ordinal) as? Cell.Code
            val count = cell?.executionCount
            val running = runningOrdinals.contains(ordinal)
            // With vInset 8 and lineHeight 20 at scale 1, an idle cell gets an 8 px row and a
            // running or executed cell a 28 px row.
            return if (!running && count == null) ActiveCellFrame.vInset() else ed.lineHeight + ActiveCellFrame.vInset()
        }

        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            val ed = inlay.editor as? EditorImpl ?: return
            val scrollbarW = ed.getScrollbarWidth()
            val width = (ed.scrollingModel.visibleArea.width - scrollbarW).coerceAtLeast(0)

            val saved = g.color
            try {
                g.color = NotebookColors.codeCellBackground
                // The background is filled from content x 0 across the full width, so the row
                // blends with the cell's code background.
                g.fillRect(0, targetRegion.y, width, targetRegion.height)
            } finally {
                g.color = saved
            }

            val notebook = notebook(ed)
            val cell = notebook?.cells?.getOrNull(ordinal) as? Cell.Code
            val count = cell?.executionCount
            val running = runningOrdinals.contains(ordinal)
            if (running || count != null) {
                val text = promptText(count, running)
                // If offsetToXY throws, the prompt falls back to the inlay's own left edge.
                val x = try {
                    ed.offsetToXY(ed.document.getLineStartOffset(codeLine.coerceIn(0, ed.document.lineCount - 1))).x
                } catch (_: Throwable) {
                    targetRegion.x
                }
                val oldFont = g.font
                val oldColor = g.color
                g.font = ed.colorsScheme.getFont(EditorFontType.PLAIN)
                g.color = NotebookColors.execPromptFg
                val fm = g.fontMetrics
                // Centres the text within the first lineHeight of the row. For example, y 100,
                // lineHeight 20, font height 16 and ascent 12 give a baseline of 114. The vInset
                // below is left for the frame's bottom edge.
                val baseline = targetRegion.y + (ed.lineHeight - fm.height) / 2 + fm.ascent
                g.drawString(text, x, baseline)
                g.font = oldFont
                g.color = oldColor
            }

            val controller = CellModeController.get(ed)
            if (controller?.isActiveCell(ordinal) == true) {
                val g2 = g as Graphics2D
                val oldColor = g2.color
                val oldStroke = g2.stroke
                val oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = ActiveCellFrame.color
                    g2.stroke = ActiveCellFrame.stroke()
                    val leftX = ActiveCellFrame.leftX()
                    // The right edge here is the visible width minus the scrollbar minus 1 px, not
                    // ActiveCellFrame.rightX.
                    val rightX = (ed.scrollingModel.visibleArea.width - scrollbarW - JBUI.scale(1)).coerceAtLeast(0)
                    val top = targetRegion.y
                    // The bottom is raised 1 px so the horizontal stroke stays inside the inlay's
                    // region.
                    val bot = targetRegion.y + targetRegion.height - JBUI.scale(1)
                    g2.draw(ActiveCellFrame.bottomPath(leftX, top, rightX, bot, ActiveCellFrame.arc()))
                } finally {
                    g2.color = oldColor
                    g2.stroke = oldStroke
                    // A null hint is not restored, so the anti-aliasing setting made above stays
                    // on the graphics.
                    if (oldHint != null) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint)
                }
            }
        }
    }

    // Draws the fixed vInset-high row above a code cell and, for the active cell, the frame's top
    // half.
    private inner class TopSpacerRenderer(private val ordinal: Int) : EditorCustomElementRenderer {

        override fun calcWidthInPixels(inlay: Inlay<*>): Int {
            val ed = inlay.editor
            val scrollbarW = ed.getScrollbarWidth()
            return (ed.scrollingModel.visibleArea.width - scrollbarW).coerceAtLeast(JBUI.scale(48))
        }

        override fun calcHeightInPixels(inlay: Inlay<*>): Int = ActiveCellFrame.vInset()

        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            val ed = inlay.editor as? EditorImpl ?: return
            // A row with no height has nothing to paint.
            if (targetRegion.height <= 0) return
            val scrollbarW = ed.getScrollbarWidth()
            val width = (ed.scrollingModel.visibleArea.width - scrollbarW - JBUI.scale(1)).coerceAtLeast(0)

            val saved = g.color
            try {
                g.color = NotebookColors.codeCellBackground
                g.fillRect(0, targetRegion.y, width, targetRegion.height)
            } finally {
                g.color = saved
            }

            val controller = CellModeController.get(ed)
            if (controller?.isActiveCell(ordinal) != true) return
            val g2 = g as Graphics2D
            val oldColor = g2.color
            val oldStroke = g2.stroke
            val oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = ActiveCellFrame.color
                g2.stroke = ActiveCellFrame.stroke()
                val leftX = ActiveCellFrame.leftX()
                // Starting 1 px down keeps the top edge of the stroke inside the row; the sides
                // end at the row's bottom, where the cell's text begins.
                val top = targetRegion.y + JBUI.scale(1)
                val bot = targetRegion.y + targetRegion.height
                g2.draw(ActiveCellFrame.topPath(leftX, top, width, bot, ActiveCellFrame.arc()))
            } finally {
                g2.color = oldColor
                g2.stroke = oldStroke
                if (oldHint != null) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint)
            }
        }
    }

    companion object {
        private val KEY: Key<CellExecutionAnnotations> = Key.create("openide.jupyter.cellExecAnnotations")
        /**
         * A per-editor set of Runnables, created on the first addRunningListener call and run
         * after each setRunning.
         */
        private val RUNNING_LISTENERS_KEY: Key<MutableSet<Runnable>> = Key.create("openide.jupyter.cellRunningListeners")

        private const val EXEC_PROMPT_PRIORITY: Int = 1000
        private const val TOP_SPACER_PRIORITY: Int = 1000

        fun addRunningListener(editor: Editor, listener: Runnable) {
            val set = editor.getUserData(RUNNING_LISTENERS_KEY) ?: ConcurrentHashMap.newKeySet<Runnable>().also {
                editor.putUserData(RUNNING_LISTENERS_KEY, it)
            }
            set.add(listener)
        }

        fun removeRunningListener(editor: Editor, listener: Runnable) {
            editor.getUserData(RUNNING_LISTENERS_KEY)?.remove(listener)
        }

        fun get(editor: Editor): CellExecutionAnnotations? = editor.getUserData(KEY)

        /**
         * Does nothing if annotations are already installed or the editor is not an EditorImpl.
         */
        fun install(editor: Editor) {
            if (get(editor) != null) return
            val impl = editor as? EditorImpl ?: return
            val annotations = CellExecutionAnnotations(impl)
            impl.putUserData(KEY, annotations)

            // Edits that add or remove line breaks rebuild at once; others rebuild later.
            impl.document.addDocumentListener(object : PrioritizedDocumentListener {
                override fun getPriority(): Int = 200
                override fun documentChanged(event: DocumentEvent) {
                    // Typing "x" only schedules a rebuild. Pasting "a\nb" or deleting a line break
                    // rebuilds immediately, so the inlays follow the new line numbers at once.
                    val structural = event.newFragment.contains('\n') || event.oldFragment.contains('\n')
                    if (!structural) annotations.scheduleRebuild() else annotations.rebuildIfChanged()
                }
            }, impl.disposable)

            // Clearing KEY on disposal makes a later get() return null for this editor.
            Disposer.register(impl.disposable) {
                annotations.disposeInlays()
                impl.putUserData(KEY, null)
            }
            annotations.scheduleRebuild()
        }

        /**
         * Running takes precedence over a count: (5, true) gives "[*]", (5, false) gives "[5]",
         * and (null, false) gives "[ ]".
         */
        fun promptText(executionCount: Int?, running: Boolean): String = when {
            running -> "[*]"
            executionCount != null -> "[$executionCount]"
            else -> "[ ]"
        }
    }
}
