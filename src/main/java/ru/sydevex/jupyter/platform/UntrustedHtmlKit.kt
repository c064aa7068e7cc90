package ru.sydevex.jupyter.platform

import java.awt.Graphics
import java.awt.Shape
import java.net.URL

import javax.swing.text.AttributeSet
import javax.swing.text.BadLocationException
import javax.swing.text.Document
import javax.swing.text.Element
import javax.swing.text.Position
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.View
import javax.swing.text.ViewFactory
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLDocument
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

/**
 * An [HTMLEditorKit] for rendering untrusted (kernel-controlled) HTML in Swing panes
 * such as [TracebackPane].
 *
 * Swing's stock rendering loads images and other resources referenced by the HTML.
 * The kit blocks that two ways:
 *  - [SafeViewFactory] replaces network-capable elements (`img`, `frame`, `object`,
 *    `input[image]`, ...) with an invisible [SuppressedView], so the loader is never invoked;
 *  - [NoNetworkStyleSheet] ignores imported style sheets and strips `url(...)` declarations
 *    before painters are created.
 */
internal object UntrustedHtmlKit {
    fun create(): HTMLEditorKit = SafeHtmlEditorKit()

    private class SafeHtmlEditorKit : HTMLEditorKit() {
        init {
            // Form submission would issue a request; kernel HTML must never trigger it.
            isAutoFormSubmission = false
        }

        /** Stateless [SafeViewFactory], shared like [HTMLEditorKit.HTMLFactory]. */
        private val safeFactory = SafeViewFactory()
        override fun getViewFactory(): ViewFactory = safeFactory

        /** [HTMLDocument] backed by a [NoNetworkStyleSheet]. */
        override fun createDefaultDocument(): Document {
            val ss = NoNetworkStyleSheet()
            // Chaining the kit's default sheet keeps the standard HTML styling, while painter
            // lookups still go through this filtering sheet.
            ss.addStyleSheet(styleSheet)
            val doc = HTMLDocument(ss)
            // The parser must be set, or the document cannot read HTML. Only the style sheet
            // differs from the kit's usual document setup.
            doc.parser = parser
            doc.asynchronousLoadPriority = 4
            doc.tokenThreshold = 100
            return doc
        }
    }

    /** Tags whose element view would (or may) start a network load — replaced with [SuppressedView]. */
    private val NETWORK_TAGS: Set<HTML.Tag> = setOf(
        HTML.Tag.IMG, HTML.Tag.FRAME, HTML.Tag.FRAMESET,
        HTML.Tag.OBJECT, HTML.Tag.ISINDEX,
    )

    /**
     * [StyleSheet] that never fetches: `importStyleSheet` does nothing, and
     * [getBoxPainter]/[getListPainter] strip declarations containing `url(...)`.
     */
    private class NoNetworkStyleSheet : StyleSheet() {
        // This is reached for @import rules and linked sheets. Leaving it empty means no sheet is
        // ever fetched.
        override fun importStyleSheet(url: URL?) { /* never fetched */ }

        /** Box painter built from the attributes without `url(...)` declarations. */
        override fun getBoxPainter(a: AttributeSet): BoxPainter = super.getBoxPainter(stripUrlDeclarations(a))

        /** List painter built from the attributes without `url(...)` declarations. */
        override fun getListPainter(a: AttributeSet): ListPainter = super.getListPainter(stripUrlDeclarations(a))

        private fun stripUrlDeclarations(a: AttributeSet): AttributeSet {
            // Inspect before copying: when no value contains url(...), the set is returned as is.
            val names = a.attributeNames.toList()
            // The match ignores case, so URL( is caught too. Null values count as no match. The
            // first pass avoids a copy in the common case where no value has a url.
            if (names.none { a.getAttribute(it)?.toString()?.contains("url(", ignoreCase = true) == true }) {
                return a
            }
            val out = SimpleAttributeSet()
            for (k in names) {
                // The whole attribute is dropped, not only its url part. For example, a background
                // holding both a color and url(...) loses the color as well.
                if (a.getAttribute(k)?.toString()?.contains("url(", ignoreCase = true) == true) continue
                out.addAttribute(k, a.getAttribute(k))
            }
            return out
        }
    }

    /** Returns a zero-size [SuppressedView] for network-capable elements, else the default view. */
    private class SafeViewFactory : HTMLEditorKit.HTMLFactory() {
        override fun create(elem: Element): View {
            // Elements whose name is not an HTML.Tag, such as content runs, fall through to the
            // default view.
            val name = elem.attributes.getAttribute(StyleConstants.NameAttribute)
            if (name is HTML.Tag) {
                when {
                    name in NETWORK_TAGS -> return SuppressedView(elem)
                    name == HTML.Tag.INPUT -> {
                        // `<input type="image" src="url">` would load an image.
                        val type = elem.attributes.getAttribute(HTML.Attribute.TYPE)
                            ?.toString()?.lowercase()
                        if (type == "image") return SuppressedView(elem)
                    }
                }
            }
            return super.create(elem)
        }
    }

    /**
     * Invisible, zero-size view for an untrusted element that must not render or load.
     */
    private class SuppressedView(elem: Element) : View(elem) {
        /**
         * A zero span on both axes means layout reserves no space for the element.
         */
        override fun getPreferredSpan(axis: Int): Float = 0f
        override fun paint(g: Graphics?, allocation: Shape?) { /* nothing */ }
        @Throws(BadLocationException::class)
        override fun modelToView(pos: Int, a: Shape, b: Position.Bias): Shape {
            // The result is a zero-size rectangle at the allocation's origin, so a caret placed
            // here has no extent.
            val r = a.bounds
            r.width = 0
            r.height = 0
            return r
        }
        override fun viewToModel(x: Float, y: Float, a: Shape, biasReturn: Array<Position.Bias>): Int {
            // Every point maps to the start of the element, biased forward.
            biasReturn[0] = Position.Bias.Forward
            return startOffset
        }
    }
}
