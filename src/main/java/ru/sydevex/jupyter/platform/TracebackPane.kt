package ru.sydevex.jupyter.platform

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI

import java.awt.Color

import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent

import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.output.TracebackHtml
import ru.sydevex.jupyter.output.TracebackParser

/**
 * Swing pane that renders an [Output.Error] as an HTML traceback whose file:line
 * frame links navigate to the referenced source location.
 *
 * It owns the hyperlink listener and re-renders the current error on LAF changes.
 * The pane is a [Disposable]; the LAF subscription is registered under it.
 */
class TracebackPane(private val project: Project?) : JEditorPane("text/html", ""), Disposable {

    var currentError: Output.Error? = null
        private set

    /** Color last passed to [show]. */
    var currentColorHex: String = ""
        private set

    private var frames: List<TracebackParser.FrameRef> = emptyList()

    init {
        // The rendered HTML is untrusted, so use a kit that never loads network resources.
        editorKit = UntrustedHtmlKit.create()
        isEditable = false
        border = JBUI.Borders.empty(2, 4)
        addHyperlinkListener { e ->
            if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                // frameIndexOf gives null for links that are not frame links, and those clicks are
                // ignored. getOrNull also drops an index that is past the end of the current
                // frames.
                val idx = TracebackHtml.frameIndexOf(e.description) ?: return@addHyperlinkListener
                frames.getOrNull(idx)?.let { navigateTo(it) }
            }
        }
        // Re-render on LAF change so the error color follows the new theme.
        val connection = ApplicationManager.getApplication().messageBus.connect(this)
        connection.subscribe(LafManagerListener.TOPIC, LafManagerListener {
            // Nothing is re-rendered until something has been shown. The color is read again here
            // so that it resolves against the new theme.
            currentError?.let { show(it, errorColorHex()) }
        })
    }

    override fun dispose() {
        // No explicit work — the message-bus connection registered against `this` is
        // cleaned up by the IntelliJ platform via Disposer when [TracebackPane] is disposed.
    }

    /**
     * Renders [error] using [colorHex] as the traceback color.
     */
    fun show(error: Output.Error, colorHex: String) {
        currentError = error
        currentColorHex = colorHex
        val html = TracebackHtml.render(error, colorHex)
        // Frames are replaced before the text, so every link in the new HTML indexes into the
        // frames that were rendered with it.
        frames = html.frames
        text = html.html
    }

    private fun navigateTo(frame: TracebackParser.FrameRef) {
        // Without a project, frame links do nothing. A path missing from the local file system
        // does nothing either.
        val proj = project ?: return
        val vf = LocalFileSystem.getInstance()
            .findFileByPath(frame.filePath) ?: return
        // FrameRef lines are 1-based and OpenFileDescriptor takes 0-based lines, so line 12 opens
        // at 11. A line of 0 or below clamps to 0.
        val line0based = (frame.line - 1).coerceAtLeast(0)
        OpenFileDescriptor(proj, vf, line0based, 0).navigate(true)
    }

    /**
     * errorColorHex captures the hex for the theme active at call time. A theme change needs a
     * fresh call, which the LAF listener makes.
     */
    companion object {
        /**
         * Traceback color: `#C0392B` on light themes, `#E06C75` on dark themes.
         */
        fun errorColorHex(): String = "#" + ColorUtil.toHex(JBColor(Color(0xC0392B), Color(0xE06C75)))
    }
}
