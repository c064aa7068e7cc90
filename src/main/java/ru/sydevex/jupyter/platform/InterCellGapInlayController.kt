package ru.sydevex.jupyter.platform

import com.intellij.notebooks.ui.visualization.NotebookUtil.notebookAppearance
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.MouseInfo
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Draws a hover-revealed **"+ Code / + Markdown" pill between two cells**.
 *
 * Structure:
 *  - one **block [GapHoverZone]** inlay per cell boundary — opaque `editorBackgroundColor`,
 *    [INTER_CELL_GAP_PX] high. Carries the hover **trigger** (`mouseEntered` →
 *    show after a short delay; `mouseExited` → hide check).
 *  - one **floating [AddCellPill] overlay**, built once and added to the editor
 *    content component. Shown over the hovered gap; its bounds come from
 *    `inlay.bounds`.
 *  - two **hide paths**: the pill's own `mouseExited` (→ [scheduleHideCheck]) and a
 *    content-wide [MouseMotionAdapter] (`contentMotionListener`, installed in
 *    [install]) that hides the overlay as soon as the pointer moves over the
 *    editor content.
 *
 * Inserting a cell is delegated to
 * [NotebookCellActionBridge.addCellAbove]/[NotebookCellActionBridge.addCellBelow]
 * (the gap above cell `n` inserts below cell `n - 1`, the gap above cell `0` inserts above it).
 */
class InterCellGapInlayController(private val editor: EditorImpl) : Disposable {

    private val inlays = mutableListOf<Inlay<*>>()
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    private val showAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    private var lastSignature: String? = null

    /** The single floating "+ Code / + Markdown" pill, built once from the shared
     *  [AddCellPill] and shown when the pointer enters a gap. Positioned over [currentGapBounds]. */
    private var pillOverlay: JComponent? = null
    /** Ordinal of the cell below the gap the overlay currently serves, or `-1`. */
    private var overlayOrdinal: Int = -1
    private var currentGapBounds: Rectangle? = null

    /**
     * Hide the floating pill whenever the pointer moves over the editor content
     * itself (i.e. neither over a gap zone nor over the pill).
     */
    private val contentMotionListener = object : MouseMotionAdapter() {
        override fun mouseMoved(e: MouseEvent) {
            // Before the first hover no pill exists, so there is nothing to hide.
            val pill = pillOverlay ?: return
            if (pill.isVisible) hideOverlay()
        }
    }

    fun install() {
        // This ties the controller's alarms and listeners to the editor's lifetime.
        Disposer.register(editor.disposable, this)
        editor.contentComponent.addMouseMotionListener(contentMotionListener)
        refresh()
        // Rebuild when the cell structure changes (insert/delete/type/undo).
        NotebookCellLines.get(editor.document).intervalListeners.addListener(object : NotebookCellLines.IntervalListener {
            override fun documentChanged(event: NotebookCellLinesEvent) { if (event.isIntervalsChanged) schedule() }
        }, this)
        // An edit that invalidates a gap inlay → immediate synchronous rebuild.
        editor.document.addDocumentListener(object : PrioritizedDocumentListener {
            override fun getPriority(): Int = 200
            override fun documentChanged(event: DocumentEvent) {
                if (editor.isDisposed) return
                // This rebuilds synchronously inside the document change, but only when some gap
                // inlay is no longer valid. Other layout changes wait for the scheduled refresh.
                if (inlays.any { !it.isValid }) refresh()
            }
        }, this)
        schedule()
    }

    private fun schedule() {
        if (editor.isDisposed) return
        // Cancelling first collapses a burst of interval changes into one refresh. Even with a
        // zero delay, the refresh runs as a later Swing event rather than inside the change.
        alarm.cancelAllRequests()
        alarm.addRequest({ if (!editor.isDisposed) refresh() }, REFRESH_DELAY_MS)
    }

    private fun refresh() {
        val doc = editor.document
        // On failure lastSignature stays unchanged, so a later refresh retries the whole rebuild.
        val cellLines = try { NotebookCellLines.get(doc).intervals } catch (t: Throwable) {
            LOG.info("cell-lines not ready for inter-cell gaps: ${t.message}"); return
        }
        // Skip the rebuild when the cell layout is unchanged and every gap inlay is still valid.
        val signature = cellLines.joinToString(";") { "${it.ordinal}:${it.lines.first}" }
        // The rebuild is skipped only if the layout string, the inlay count and every inlay's
        // validity all match. The string lists ordinal and first line per cell; three cells
        // starting at lines 0, 5 and 12 give "0:0;1:5;2:12".
        if (signature == lastSignature && inlays.size == cellLines.size && inlays.all { it.isValid }) {
            return
        }
        lastSignature = signature

        // Drop the pill overlay & old inlays before rebuilding (an inserted cell shifts every gap index).
        disposeInlays()
        // Hiding resets overlayOrdinal to -1, so a click on a pill left from the old layout
        // inserts nothing rather than using a shifted gap index.
        hideOverlay()

        val lineCount = doc.lineCount
        for (interval in cellLines) {
            val line = interval.lines.first
            // An interval whose first line lies outside the document gets no gap. The inlay count
            // then falls below the cell count, so the next refresh cannot take the skip path.
            if (line < 0 || line >= lineCount) continue
            val offset = doc.getLineStartOffset(line)
            val ordinal = interval.ordinal
            // Isolate per-gap failures: one bad gap must not abort them all.
            runCatching {
                val hoverZone = GapHoverZone(ordinal)
                // The gap above the first cell gets a higher priority than the other gaps.
                val priority = if (ordinal == 0) TOP_GAP_PRIORITY else GAP_PRIORITY
                embedBlockInlay(
                    editor = editor,
                    component = hoverZone,
                    offset = offset,
                    showAbove = true,   // the gap above cell `ordinal`
                    relatesToPrecedingText = true,   // bind to the preceding text (the cell above)
                    priority = priority,
                )?.also {
                    hoverZone.attach(it)
                    inlays += it
                }
            }.onFailure { t -> LOG.info("inter-cell gap skipped for ord=$ordinal: ${t.message}") }
        }
        if (LOG.isDebugEnabled) LOG.debug("inter-cell gaps rebuilt: ${inlays.size} for [$signature]")
    }

    /** Insert an empty cell into the gap above cell `ordinalBelow`. */
    private fun insertBetween(ordinalBelow: Int, kind: NotebookCellKind) {
        val project = editor.project ?: return
        val cells = runCatching { NotebookCellInfoResolver.allCells(editor.document) }.getOrNull() ?: return
        val bridge = NotebookCellActionBridge.getInstance()
        if (ordinalBelow == 0) {
            // Gap above the first cell → add above cell 0, then scroll to the top.
            val first = cells.firstOrNull() ?: return
            bridge.addCellAbove(project, editor, first, kind)
            // The scroll is deferred so it runs after the insertion has been processed.
            ApplicationManager.getApplication().invokeLater {
                if (!editor.isDisposed) editor.scrollingModel.scrollVertically(0)
            }
        } else {
            // The gap above cell n inserts below cell n - 1. If the resolver returns fewer cells
            // than the ordinal implies, nothing is inserted.
            val above = cells.getOrNull(ordinalBelow - 1) ?: return
            bridge.addCellBelow(project, editor, above, kind)
        }
    }

    /**
     * The floating "+ Code / + Markdown" pill, built once through the shared
     * [AddCellPill] and added to the editor content component. Its click handler
     * inserts into the gap identified by [overlayOrdinal].
     */
    private fun overlay(): JComponent {
        pillOverlay?.let { return it }
        val overlay = AddCellPill.build(
            editor.notebookAppearance.editorBackgroundColor(),
        ) { kind ->
            if (overlayOrdinal >= 0) insertBetween(overlayOrdinal, kind)
        }
        // Keep the overlay during pointer travel pill ↔ gap: hide only once the pointer
        // has left both gap and pill (scheduleHideCheck re-checks the current pointer position).
        overlay.addMouseListener(object : MouseAdapter() {
            override fun mouseExited(e: MouseEvent) { scheduleHideCheck() }
        })
        // The pill stays hidden until showOverlayOver positions it.
        overlay.isVisible = false
        editor.contentComponent.add(overlay)
        pillOverlay = overlay
        return overlay
    }

    /** Place the overlay over [zone]'s block inlay, centered horizontally, and show it. */
    private fun showOverlayOver(zone: GapHoverZone) {
        val inlay = zone.inlay ?: return
        if (!inlay.isValid) return
        val gap = inlay.bounds ?: return // bounds of the block inlay = the gap band
        val overlay = overlay()
        overlayOrdinal = zone.ordinalBelow

        val pref = overlay.preferredSize
        val visible = editor.scrollingModel.visibleArea
        // The pill is centred in the visible area, not the full content. For example, visible x 0,
        // width 800 and pill width 200 give x 300. It is clamped to 0 when the pill is wider than
        // the view.
        val x = (visible.x + (visible.width - pref.width) / 2).coerceAtLeast(0)
        // Vertically centre the pill within the gap.
        val y = gap.y + gap.height / 2 - pref.height / 2
        overlay.setBounds(x, y, pref.width, pref.height)
        currentGapBounds = gap
        overlay.isVisible = true
        // Z-order 0 puts the pill in front of the other children of the content component.
        editor.contentComponent.setComponentZOrder(overlay, 0)
        overlay.revalidate()
        overlay.repaint()
    }

    private fun hideOverlay() {
        overlayOrdinal = -1
        currentGapBounds = null
        pillOverlay?.isVisible = false
    }

    /**
     * Hide the overlay only if the pointer has left BOTH the gap band AND the pill.
     * Entering the pill fires `mouseExited` on the gap zone; the overlay must survive it.
     */
    internal fun scheduleHideCheck() {
        // The check is deferred so the pointer position is read after the exit event has been
        // handled, for example once the pointer has reached the pill.
        ApplicationManager.getApplication().invokeLater {
            if (editor.isDisposed) return@invokeLater
            val overlay = pillOverlay ?: return@invokeLater
            if (!overlay.isVisible) return@invokeLater
            // Without pointer information the position cannot be tested, so the pill is hidden.
            val info = MouseInfo.getPointerInfo() ?: run { hideOverlay(); return@invokeLater }
            val p = Point(info.location)
            // Screen coordinates are converted to content coordinates, which both the pill bounds
            // and currentGapBounds use.
            SwingUtilities.convertPointFromScreen(p, editor.contentComponent)
            val overPill = overlay.bounds.contains(p)
            val overGap = currentGapBounds?.contains(p) == true
            if (!overPill && !overGap) hideOverlay()
        }
    }

    /**
     * Disposing each inlay removes it from the editor; the list is then emptied for the rebuild.
     */
    private fun disposeInlays() { inlays.forEach(Disposer::dispose); inlays.clear() }

    override fun dispose() {
        disposeInlays()
        editor.contentComponent.removeMouseMotionListener(contentMotionListener)
        pillOverlay?.let { editor.contentComponent.remove(it) }
        pillOverlay = null
    }

    /**
     * The whole gap, rendered as a block inlay component.
     *
     * Owns the hover **trigger**: `mouseEntered` → schedule [showOverlayOver];
     * `mouseExited` → [scheduleHideCheck], which checks via the pointer position
     * whether it has moved onto the pill.
     */
    private inner class GapHoverZone(val ordinalBelow: Int) : JPanel(
        FlowLayout(FlowLayout.CENTER, 0, 0),
    ) {
        var inlay: Inlay<*>? = null
            private set

        init {
            isOpaque = true
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseEntered(e: MouseEvent) {
                    // Cancelling first means only the most recently entered gap shows the pill
                    // after the delay.
                    showAlarm.cancelAllRequests()
                    showAlarm.addRequest({ if (!editor.isDisposed) showOverlayOver(this@GapHoverZone) }, HOVER_SHOW_DELAY_MS)
                }
                override fun mouseExited(e: MouseEvent) {
                    // Leaving within 350 ms cancels the pending show, so passing across a gap
                    // never reveals the pill.
                    showAlarm.cancelAllRequests()
                    scheduleHideCheck()
                }
            })
        }

        fun attach(inlay: Inlay<*>) { this.inlay = inlay }

        override fun paintComponent(g: Graphics) {
            g.color = editor.notebookAppearance.editorBackgroundColor()
            g.fillRect(0, 0, width, height)
        }

        /**
         * The height is scaled for HiDPI, so 16 becomes 32 at 200%.
         */
        override fun getPreferredSize(): Dimension = Dimension(1, JBUI.scale(INTER_CELL_GAP_PX))
    }

    companion object {
        private val LOG = Logger.getInstance(InterCellGapInlayController::class.java)
        private const val REFRESH_DELAY_MS = 0
        private const val HOVER_SHOW_DELAY_MS = 350
        /** Gap height in unscaled pixels. */
        const val INTER_CELL_GAP_PX = 16
        /** Inlay priority of the gaps between cells; explicit so that block inlays at the same offset keep a fixed order. */
        private const val GAP_PRIORITY = -100_000
        /** Inlay priority of the gap above the first cell. */
        private const val TOP_GAP_PRIORITY = -99_000
    }
}
