// Stand-in for the Markdown plug-in: the colour keys of Markdown text.
package org.intellij.plugins.markdown.highlighting

import com.intellij.openapi.editor.colors.TextAttributesKey

object MarkdownHighlighterColors {
    @JvmField val HEADER = TextAttributesKey.createTextAttributesKey("MARKDOWN_HEADER")
    @JvmField val BOLD_MARKER = TextAttributesKey.createTextAttributesKey("MARKDOWN_BOLD_MARKER")
    @JvmField val CODE_SPAN_MARKER = TextAttributesKey.createTextAttributesKey("MARKDOWN_CODE_SPAN_MARKER")
    @JvmField val LIST_MARKER = TextAttributesKey.createTextAttributesKey("MARKDOWN_LIST_MARKER")
}
