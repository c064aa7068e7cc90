/*
 * Gives notebook diff documents per-cell highlighting. A combined lexer runs over the Python and
 * Markdown lexers, and each token type is then mapped to attribute keys. Markers look like line
 * comments, raw text stays plain, Markdown tokens take Markdown keys and all other tokens take
 * Python keys.
 */
package ru.sydevex.jupyter.ui

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.python.highlighting.PyHighlighter
import com.jetbrains.python.psi.LanguageLevel

import org.intellij.plugins.markdown.highlighting.MarkdownSyntaxHighlighter

import ru.sydevex.jupyter.platform.NotebookHighlightLexer
import ru.sydevex.jupyter.platform.NotebookMarkdownHighlighting

/**
 * Highlights a notebook diff document per cell: cell markers are shown as line comments, Markdown
 * tokens use the [MarkdownSyntaxHighlighter] keys and everything else uses the [PyHighlighter] keys.
 */
class NotebookDiffSyntaxHighlighter(private val level: LanguageLevel) : SyntaxHighlighterBase() {

    /**
     * These instances are used only to map tokens to keys; getHighlightingLexer builds its own.
     */
    private val python = PyHighlighter(level)
    private val markdown = MarkdownSyntaxHighlighter()

    /**
     * A fresh Python lexer and a fresh Markdown lexer are built on every call instead of reusing
     * the fields.
     */
    override fun getHighlightingLexer(): Lexer =
        NotebookHighlightLexer(PyHighlighter(level).highlightingLexer, MarkdownSyntaxHighlighter().highlightingLexer)

    override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> = when {
        tokenType == null -> TextAttributesKey.EMPTY_ARRAY
        tokenType == NotebookHighlightLexer.MARKER -> MARKER_KEYS
        tokenType == NotebookHighlightLexer.RAW_TEXT -> TextAttributesKey.EMPTY_ARRAY
        // Markdown is checked before the Python fallback, so a token claimed here never receives
        // Python keys.
        NotebookMarkdownHighlighting.isMarkdown(tokenType) -> NotebookMarkdownHighlighting.highlights(markdown, tokenType)
        else -> python.getTokenHighlights(tokenType)   // real per-token Python keys (string/number/keyword/…)
    }

    private companion object {
        val MARKER_KEYS = arrayOf(DefaultLanguageHighlighterColors.LINE_COMMENT)
    }
}
