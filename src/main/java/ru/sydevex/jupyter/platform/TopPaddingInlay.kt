package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Rectangle

/**
 * Adds [PAD_LINES] text rows of empty space at the very top of the
 * editor by registering a block inlay at the document start whose
 * renderer reports the height of [PAD_LINES] lines and paints nothing.
 *
 * The renderer returns a `calcHeightInPixels` of
 * `editor.lineHeight * PAD_LINES` and a 1-px width. The inlay is
 * shown above offset 0 with a low priority value ([TOP_PRIORITY]).
 */
object TopPaddingInlay {

    /** How many text rows of vertical space to reserve at the
     *  top of the editor. */
    private const val PAD_LINES = 2

    /** Priority passed for the top inlay. */
    private const val TOP_PRIORITY = -100_000

    fun install(editor: EditorImpl) {
        // Line height is read once, so the reserved space does not follow later line-height
        // changes.
        val lineHeight = editor.lineHeight
        // Each call adds another inlay, and the returned inlay is not kept, so it cannot be
        // removed from here.
        editor.inlayModel.addBlockElement(
            0,
            /* relatesToPrecedingText = */ false,
            /* showAbove = */ true,
            TOP_PRIORITY,
            object : EditorCustomElementRenderer {
                override fun calcWidthInPixels(inlay: Inlay<*>): Int = 1
                // For example, a 17 px line height reserves 34 px.
                override fun calcHeightInPixels(inlay: Inlay<*>): Int = lineHeight * PAD_LINES
                override fun paint(
                    inlay: Inlay<*>,
                    g: Graphics,
                    targetRegion: Rectangle,
                    textAttributes: TextAttributes,
                ) {
                    // Nothing to draw — the inlay exists purely to reserve
                    // vertical space.
                }
            },
        )
    }
}
