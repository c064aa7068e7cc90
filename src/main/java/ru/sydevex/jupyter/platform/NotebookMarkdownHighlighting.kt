package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.tree.IElementType
import org.intellij.plugins.markdown.highlighting.MarkdownHighlighterColors
import org.intellij.plugins.markdown.highlighting.MarkdownSyntaxHighlighter
import org.intellij.plugins.markdown.lang.MarkdownLanguage
import org.intellij.plugins.markdown.lang.MarkdownTokenTypes

/**
 * Highlighting for markdown tokens in a notebook: emphasis markers use the bold-marker
 * key, backtick and dollar markers the code-span-marker key, and every other token the
 * markdown highlighter's own keys. [isMarkdown] tells whether a token is markdown at all.
 */
object NotebookMarkdownHighlighting {

    /**
     * Matches by language, so any markdown element type counts, not only those in
     * MarkdownTokenTypes.
     */
    fun isMarkdown(tokenType: IElementType): Boolean = tokenType.language == MarkdownLanguage.INSTANCE

    fun highlights(
        markdown: MarkdownSyntaxHighlighter,
        tokenType: IElementType,
    ): Array<TextAttributesKey> = when (tokenType) {
        // Emphasis markers get the bold-marker key instead of the markdown highlighter's own key
        // for them.
        MarkdownTokenTypes.EMPH -> EMPH_MARKER_KEYS
        // Dollar math delimiters are styled the same as code-span backticks.
        MarkdownTokenTypes.BACKTICK, MarkdownTokenTypes.DOLLAR -> CODE_MARKER_KEYS
        else -> markdown.getTokenHighlights(tokenType)
    }

    /**
     * These arrays are returned to every caller and shared, so callers must not modify them.
     */
    private val EMPH_MARKER_KEYS: Array<TextAttributesKey> = arrayOf(MarkdownHighlighterColors.BOLD_MARKER)

    private val CODE_MARKER_KEYS: Array<TextAttributesKey> = arrayOf(MarkdownHighlighterColors.CODE_SPAN_MARKER)
}
