/*
 * Highlights notebook text by pairing a combined lexer, built from the Python and Markdown
 * highlighting lexers, with a lookup that maps each token type to colour keys. Token types are
 * resolved in order: null, cell markers and raw text get no attributes, Markdown tokens go to the
 * Markdown highlighter, and everything else falls through to the Python highlighter for the
 * configured language level.
 */
package ru.sydevex.jupyter.platform

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.python.highlighting.PyHighlighter
import com.jetbrains.python.psi.LanguageLevel
import org.intellij.plugins.markdown.highlighting.MarkdownSyntaxHighlighter

/**
 * Подсветка ячеек notebook: [NotebookHighlightLexer] объединяет лексеры Python и Markdown,
 * маркеры ячеек и сырой текст не подсвечиваются.
 */
internal class JupyterCellSyntaxHighlighter(
    private val level: LanguageLevel,
) : SyntaxHighlighterBase() {

    private val python = PyHighlighter(level)
    private val markdown = MarkdownSyntaxHighlighter()

    /**
     * A fresh lexer is created on every call, with its own Python and Markdown lexers, so callers
     * do not share lexer state.
     */
    override fun getHighlightingLexer(): Lexer = NotebookHighlightLexer(
        PyHighlighter(level).highlightingLexer,
        MarkdownSyntaxHighlighter().highlightingLexer,
    )

    override fun getTokenHighlights(tokenType: IElementType?): Array<out TextAttributesKey> =
        when {
            tokenType == null ->
                TextAttributesKey.EMPTY_ARRAY
            // Markers and raw text are matched by reference against the lexer's own constants and
            // are checked before the Markdown test, so they stay unstyled even if that test would
            // accept them.
            tokenType === NotebookHighlightLexer.MARKER ->
                TextAttributesKey.EMPTY_ARRAY
            tokenType === NotebookHighlightLexer.RAW_TEXT ->
                TextAttributesKey.EMPTY_ARRAY
    // markdown-токены подсвечиваются markdown-подсветкой
            NotebookMarkdownHighlighting.isMarkdown(tokenType) ->
                NotebookMarkdownHighlighting.highlights(markdown, tokenType)
            else ->
                python.getTokenHighlights(tokenType)
        }
}
