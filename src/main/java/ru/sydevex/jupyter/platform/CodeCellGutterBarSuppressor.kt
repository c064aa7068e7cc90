package ru.sydevex.jupyter.platform

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.event.MarkupModelListener

/**
 * Strips the `NotebookCodeCellBackgroundGutterRenderer` line marker
 * renderer from highlighters of our notebook editors.
 *
 * Existing highlighters are handled by a one-shot pass on [install]; later
 * ones by a [MarkupModelListener]. Renderers are matched by simple class
 * name, so a renderer with any other name is left alone.
 */
class CodeCellGutterBarSuppressor(private val editor: EditorImpl) {
    fun install() {
        // If the markup model is not a MarkupModelEx, neither the pass nor the listener is
        // installed.
        val markup = editor.markupModel as? MarkupModelEx ?: return
        // One-shot pass over highlighters that were added before install.
        var count = 0
        // The count only feeds the log line below.
        markup.allHighlighters.forEach { h ->
            if (h is RangeHighlighterEx && strip(h)) count++
        }
        LOG.info("CodeCellGutterBarSuppressor: stripped $count code-cell gutter-bar renderer(s) on install")
        // Tied to editor.disposable, so the listener lives exactly as long as the editor.
        markup.addMarkupModelListener(
            editor.disposable,
            object : MarkupModelListener {
                override fun afterAdded(highlighter: RangeHighlighterEx) {
                    strip(highlighter)
                }

                // Renderers may also be attached after the highlighter was added.
                override fun attributesChanged(
                    highlighter: RangeHighlighterEx,
                    renderersChanged: Boolean,
                    fontStyleOrColorChanged: Boolean,
                ) {
                    // Catches a renderer set after afterAdded has already run.
                    if (renderersChanged) strip(highlighter)
                }
            },
        )
    }

    private fun strip(h: RangeHighlighterEx): Boolean {
        val lm = h.lineMarkerRenderer ?: return false
        // Only the simple name is compared. Any class with this name is stripped regardless of
        // package, and a renamed class is missed.
        if (lm.javaClass.simpleName != CODE_CELL_BG_RENDERER_CLASS) return false
        h.lineMarkerRenderer = null
        return true
    }

    companion object {
        private val LOG = Logger.getInstance(CodeCellGutterBarSuppressor::class.java)
        private const val CODE_CELL_BG_RENDERER_CLASS = "NotebookCodeCellBackgroundGutterRenderer"
    }
}
