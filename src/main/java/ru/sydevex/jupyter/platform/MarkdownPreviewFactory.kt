/*
 * Turns a markdown cell's source into its read-mode Swing component. buildPreview picks either a
 * one-line collapsed summary or a full preview, then wraps the result in MarkdownFramePanel, whose
 * chevron reports the cell's ordinal back to the caller. For a full preview, attachments are
 * inlined first. A MarkdownMathPanel browser view is used only when the text has math or
 * attachment references, JCEF is supported and the cell is trusted. Otherwise the GFM HTML from
 * renderMarkdown is themed by styledHtml and shown in a read-only JEditorPane, where a
 * double-click enters edit, a single click selects and link clicks open the browser.
 */
package ru.sydevex.jupyter.platform

import com.intellij.ide.BrowserUtil
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.ColorUtil
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.ui.JBUI

import java.awt.Color
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLDocument

import kotlinx.serialization.json.JsonObject

import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser

import ru.sydevex.jupyter.output.MarkdownAttachments
import ru.sydevex.jupyter.output.MarkdownHtml

/**
 * Builds the read-mode representation of a markdown cell as a Swing [JComponent]: a
 * GFM-rendered styled preview, a [MarkdownMathPanel] browser view for math or attachment
 * references, or a collapsed summary — then frames it with the collapse chevron
 * ([MarkdownFramePanel]).
 */
internal object MarkdownPreviewFactory {
    /**
     * Only the expanded path uses attachments, trusted, editOffset and mathPanelSink; a collapsed
     * cell needs just the content. editOffset is handed back unchanged to the edit and select
     * callbacks, while ordinal only goes to the collapse toggle.
     */
    fun buildPreview(
        editor: EditorImpl,
        content: String,
        attachments: JsonObject?,
        collapsed: Boolean,
        ordinal: Int,
        trusted: Boolean,
        editOffset: Int,
        mathPanelSink: MutableList<MarkdownMathPanel>,
        onEnterEdit: (editOffset: Int) -> Unit,
        onSelectCell: (editOffset: Int) -> Unit,
        onToggleCollapse: (ordinal: Int) -> Unit,
        isSelected: () -> Boolean,
    ): JComponent {
        val inner =
            if (collapsed) {
                collapsedSummary(editor, content)
            } else {
                createPreviewComponent(
                    editor,
                    content,
                    attachments,
                    trusted,
                    editOffset,
                    mathPanelSink,
                    onEnterEdit,
                    onSelectCell,
                )
            }
        // The frame wraps whichever view is shown; clicking the chevron toggles collapse.
        return MarkdownFramePanel(inner, collapsed, editor, isSelected) { onToggleCollapse(ordinal) }
    }

    /**
     * Blank input gets a placeholder paragraph instead of an empty pane. The placeholder is
     * wrapped in the same body tags as the generator output, so styledHtml strips both the same
     * way.
     */
    private fun renderMarkdown(src: String): String {
        if (src.isBlank()) {
            return "<body><p style=\"color:#888888;font-style:italic;\">Empty markdown cell — double-click to edit</p></body>"
        }
        val flavour = GFMFlavourDescriptor()
        val tree = MarkdownParser(flavour).buildMarkdownTreeFromString(src)
        return HtmlGenerator(src, tree, flavour, false).generateHtml()
    }

    /** Is [point] over an `<a>` link in [pane]'s rendered HTML. */
    internal fun isOnLink(
        pane: JEditorPane,
        point: Point,
    ): Boolean {
        // viewToModel2D gives a negative value when the point maps to no text position. Swing's
        // HTMLDocument marks anchor text with an HTML.Tag.A attribute on the character element, so
        // a non-null lookup means the point is inside a link.
        val pos = pane.viewToModel2D(point)
        if (pos < 0) return false
        val htmlDoc = pane.document as? HTMLDocument ?: return false
        return htmlDoc.getCharacterElement(pos).attributes.getAttribute(HTML.Tag.A) != null
    }

    private fun createPreviewComponent(
        editor: EditorImpl,
        content: String,
        attachments: JsonObject?,
        trusted: Boolean,
        editOffset: Int,
        mathPanelSink: MutableList<MarkdownMathPanel>,
        onEnterEdit: (editOffset: Int) -> Unit,
        onSelectCell: (editOffset: Int) -> Unit,
    ): JComponent {
        // Resolve the cell's attachments into the markdown source before rendering.
        val inlined = MarkdownAttachments.inline(content, attachments)
        // hasRefs looks at the original content because inlining has already replaced the
        // references in the inlined text.
        val needsBrowser = MarkdownHtml.hasMath(inlined) || MarkdownAttachments.hasRefs(content, attachments)
        // All four conditions must hold. Untrusted cells never get the browser view, even with
        // math, and blank text falls through to the Swing pane, which shows the placeholder.
        return if (inlined.isNotBlank() && needsBrowser && JBCefApp.isSupported() && trusted) {
            // Browser preview. It renders its own document, so pass the editor's theme
            // colors explicitly.
            val bg = NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor()
            val fg = editor.colorsScheme.defaultForeground
            // The sink receives every browser panel created here, so the caller can reach them
            // later; the panel's own callback enters edit at this cell's offset.
            MarkdownMathPanel { onEnterEdit(editOffset) }.also { panel ->
                mathPanelSink += panel
                // ColorUtil.toHex returns hex digits without a leading '#', so each color gets the
                // prefix to form a CSS value; the order is foreground, background, code
                // background, divider.
                panel.load(
                    inlined,
                    "#" + ColorUtil.toHex(fg),
                    "#" + ColorUtil.toHex(bg),
                    "#" + ColorUtil.toHex(NotebookColors.codeCellBackground),
                    "#" + ColorUtil.toHex(NotebookColors.subtleDivider),
                )
            }
        } else {
            // GFM-styled Swing preview via the org.intellij.markdown renderer; untrusted
            // content is sanitized.
            createPreviewPane(editor, renderMarkdown(inlined), editOffset, !trusted, onEnterEdit, onSelectCell)
        }
    }

    private fun collapsedSummary(
        editor: EditorImpl,
        content: String,
    ): JComponent {
        // First non-empty line, stripped of leading markdown markers and capped for width.
        val s =
            content.lineSequence().firstOrNull { it.isNotBlank() }
                ?.trim()
                ?.trimStart('#', '>', '*', '-', ' ')
                ?.trim()
        // Example: "## Results" becomes "Results". A line of only "---" trims to empty and becomes
        // null through ifBlank, giving "Markdown", as does content with no non-blank line.
        val title = s?.take(120)?.ifBlank { null } ?: "Markdown"
        return JLabel(title).apply {
            foreground = editor.colorsScheme.defaultForeground
            isOpaque = true
            background = NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor()
            border = JBUI.Borders.empty(6, 0, 6, 14)
            toolTipText = "Collapsed markdown — click the chevron to expand"
        }
    }

    private fun createPreviewPane(
        editor: EditorImpl,
        rawHtml: String,
        editOffset: Int,
        sanitize: Boolean,
        onEnterEdit: (editOffset: Int) -> Unit,
        onSelectCell: (editOffset: Int) -> Unit,
    ): JEditorPane {
        // Pin explicit theme colors so the preview doesn't fall back to the light HTML
        // default background in a dark UI.
        val bg = NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor()
        val fg = editor.colorsScheme.defaultForeground
        val pane =
            JEditorPane().apply {
                // Untrusted markdown renders through a sanitizing HTML kit.
                if (sanitize) editorKit = UntrustedHtmlKit.create() else contentType = "text/html"
                isEditable = false
                isOpaque = true
                background = bg
                foreground = fg
                border = JBUI.Borders.empty(7, 0, 9, 14)
                text = styledHtml(rawHtml, fg, bg)
                // Resetting the caret after setting text keeps the view at the start of the
                // document.
                caretPosition = 0
                toolTipText = "Double-click to edit"
                addHyperlinkListener { e ->
                    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED && e.url != null) {
                        BrowserUtil.browse(e.url)
                    }
                }
                addMouseListener(
                    object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            // Clicks can arrive after the editor is disposed, and the callbacks
                            // act on it, so they are dropped.
                            if (editor.isDisposed) return
                            // Let link clicks reach the hyperlink listener untouched.
                            if (isOnLink(this@apply, e.point)) return
                            // A double-click delivers mouseClicked twice, with counts 1 and 2, so
                            // the cell is selected first and then editing starts.
                            if (e.clickCount >= 2) {
                                onEnterEdit(editOffset)
                            } else {
                                onSelectCell(editOffset)
                            }
                        }
                    },
                )
            }
        return pane
    }

    /**
     * Strip the generated `<body>` wrapper and wrap the content in a stylesheet that matches
     * headings, code, blockquotes, tables, and links to the active theme colors.
     */
    private fun styledHtml(
        generated: String,
        fg: Color,
        bg: Color,
    ): String {
        // Only an exact leading "<body>" and trailing "</body>" are removed; both renderMarkdown
        // outputs fit that shape.
        val inner =
            generated
                .trim()
                .removePrefix("<body>")
                .removeSuffix("</body>")
        val fgHex = "#" + ColorUtil.toHex(fg)
        val bgHex = "#" + ColorUtil.toHex(bg)
        val codeBg = "#" + ColorUtil.toHex(NotebookColors.codeCellBackground)
        val gridHex = "#" + ColorUtil.toHex(NotebookColors.subtleDivider)
        // With cellspacing 1 and a grid-colored table background, the 1px gaps between cells
        // painted in bgHex show as grid lines. Only a bare "<table>" tag is matched.
        val body =
            inner
                // Pin the table grid color to the theme.
                .replace(
                    "<table>",
                    "<table cellspacing=\"1\" cellpadding=\"5\" style=\"background:$gridHex;\">",
                    ignoreCase = false,
                )
        // The styles target Swing's HTML/CSS renderer, and trimIndent removes the template's
        // source indentation.
        return """
            <html><head><style>
              body { color: $fgHex; font-family: sans-serif; margin: 0; }
              h1 { font-size: 1.6em; margin: 8px 0; }
              h2 { font-size: 1.3em; margin: 7px 0; }
              h3,h4 { margin: 6px 0; }
              p { margin: 5px 0; }
              ul,ol { margin: 4px 0 4px 24px; }
              li { margin: 2px 0; }
              code { background: $codeBg; padding: 0 3px; font-family: monospace; }
              pre { background: $codeBg; padding: 8px; margin: 6px 0; }
              pre code { background: transparent; padding: 0; }
              blockquote { margin: 5px 0 5px 8px; padding-left: 10px; border-left: 3px solid $fgHex; }
              .user-del { text-decoration: line-through; }
              table { margin: 6px 0; }
              td { background: $bgHex; }
              th { background: $codeBg; text-align: left; }
              a { color: #4ea1ff; }
            </style></head><body>$body</body></html>
        """.trimIndent()
    }
}
