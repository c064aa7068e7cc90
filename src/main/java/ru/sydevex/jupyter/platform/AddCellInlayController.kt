/*
 * Keeps one add-cell pill as a block inlay at the end of a notebook editor and rebuilds it when
 * the cell layout or the theme changes. install ties this controller to the editor's lifetime and
 * funnels document edits and look-and-feel changes into a 150 ms Swing-thread alarm. refresh
 * builds a signature from each cell's ordinal and last line, and skips the rebuild while that
 * signature and the existing inlay stay valid. Otherwise it drops the old inlay and embeds a new
 * pill. The pill captures the last cell's ordinal, and a click inserts the chosen cell kind
 * through NotebookCellActionBridge.
 */
package ru.sydevex.jupyter.platform

import com.intellij.ide.ui.LafManagerListener
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Embeds an always-visible "Code / Markdown" add-cell pill at the end of the notebook. Clicking inserts a
 * cell of the chosen kind after the last cell via [NotebookCellActionBridge].
 */
class AddCellInlayController(private val editor: EditorImpl) : Disposable {
    private val inlays = mutableListOf<Inlay<*>>()
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    /**
     * Signature of the cell layout at the last build; null forces the next refresh to rebuild.
     */
    private var lastSignature: String? = null

    companion object {
        private val LOG = Logger.getInstance(AddCellInlayController::class.java)
        private const val REFRESH_DELAY_MS = 150
        private const val ABOVE_PILL_PRIORITY = 1_000_000
        private const val BELOW_PILL_PRIORITY = -8
    }

    fun install() {
        // Registering under the editor's disposable ends the alarm, the listeners and the inlays
        // together with the editor.
        Disposer.register(editor.disposable, this)
        refresh()
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                schedule()
            }
        }, this)
        // On a theme change, forget the signature so the pill is rebuilt with the new colours.
        val connection = ApplicationManager.getApplication().messageBus.connect(this)
        connection.subscribe(LafManagerListener.TOPIC, LafManagerListener {
            lastSignature = null
            schedule()
        })
        // The direct refresh above returns early while cell intervals cannot be resolved yet; this
        // delayed call gives a second attempt.
        schedule()
    }

    private fun schedule() {
        if (editor.isDisposed) return
        // Cancelling first collapses a burst of edits into a single refresh 150 ms after the last
        // one.
        alarm.cancelAllRequests()
        alarm.addRequest({ if (!editor.isDisposed) refresh() }, REFRESH_DELAY_MS)
    }

    private fun refresh() {
        val doc = editor.document
        val intervals = NotebookCellInfoResolver.intervalsOrNull(doc) ?: return
        val sig = intervals.joinToString(";") { "${it.ordinal}:${it.lines.last()}" }
        // A rebuild also happens when the inlay was invalidated, for example because its anchor
        // text was deleted.
        if (sig == lastSignature && inlays.isNotEmpty() && inlays.all { it.isValid }) return
        lastSignature = sig
        disposeInlays()

        val docLen = doc.textLength
        try {
            val last = intervals.lastOrNull() ?: return
            // Only one add-cell pill is placed, at the end of the notebook.
            val (anchor, above) =
                if (last.type != CellType.MARKDOWN) {
                    // A code cell anchors the pill at the end of its clamped last line; a markdown
                    // cell anchors it at the last document offset, or 0 for an empty document.
                    val line = last.lines.last().coerceIn(0, (editor.document.lineCount - 1).coerceAtLeast(0))
                    (editor.document.getLineEndOffset(line).coerceIn(0, docLen) to false)
                } else {
                    ((docLen - 1).coerceAtLeast(0) to false)
                }
            // A null inlay is not recorded, so the next refresh sees an empty list and tries again
            // even with the same signature.
            embedBlockInlay(editor, makePill(last.ordinal), anchor, above,
                if (above) ABOVE_PILL_PRIORITY else BELOW_PILL_PRIORITY)
                ?.let { inlays.add(it) }
        } catch (t: Throwable) {
            // lastSignature is already updated here, but the inlay list is empty, so the next
            // refresh still rebuilds.
            LOG.debug("add-cell end pill skipped: ${t.message}")
        }
    }

    private fun makePill(ordinal: Int): JComponent {
        // The 16 px vertical gap pads the pill above and below; the opaque editor-coloured panel
        // hides what lies behind the inlay.
        val outer = JPanel(
            FlowLayout(FlowLayout.CENTER, 0, JBUI.scale(16))
        )
        outer.isOpaque = true
        outer.background = NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor()
        outer.add(AddCellPill.build { kind -> insert(ordinal, kind) })
        return outer
    }

    /** Insert after the captured cell (falls back to the current last cell if it moved). */
    private fun insert(ordinal: Int, kind: NotebookCellKind) {
        val project = editor.project ?: return
        val cells = NotebookCellInfoResolver.allCellsOrNull(editor.document) ?: return
        // The ordinal was captured when the pill was built. If it no longer indexes a cell, the
        // current last cell is used, and with no cells nothing happens.
        val cell = cells.getOrNull(ordinal) ?: cells.lastOrNull() ?: return
        NotebookCellActionBridge.getInstance().addCellBelow(project, editor, cell, kind)
    }

    private fun disposeInlays() {
        // Only still-valid inlays are disposed, so an inlay the editor already removed is skipped.
        for (inl in inlays) if (inl.isValid) Disposer.dispose(inl)
        inlays.clear()
    }

    override fun dispose() = disposeInlays()
}
