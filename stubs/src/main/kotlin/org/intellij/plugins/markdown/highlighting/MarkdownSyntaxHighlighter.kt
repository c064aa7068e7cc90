// Stand-in for the Markdown plug-in: a Markdown lexer for colouring (headers, list bullets, emphasis, code and math
// markers) and the colours of its tokens.
package org.intellij.plugins.markdown.highlighting

import com.intellij.lexer.Lexer
import com.intellij.lexer.LexerBase
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType
import org.intellij.plugins.markdown.lang.MarkdownTokenTypes

class MarkdownSyntaxHighlighter : SyntaxHighlighterBase() {
    override fun getHighlightingLexer(): Lexer = MarkdownLexer()

    override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> = pack(KEYS[tokenType])

    private class MarkdownLexer : LexerBase() {
        private var buffer: CharSequence = ""
        private var end = 0
        private var start = 0
        private var tokenEnd = 0
        private var type: IElementType? = null

        override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
            this.buffer = buffer
            this.end = endOffset
            tokenEnd = startOffset
            advance()
        }

        override fun getState(): Int = 0
        override fun getTokenType(): IElementType? = type
        override fun getTokenStart(): Int = start
        override fun getTokenEnd(): Int = tokenEnd
        override fun getBufferSequence(): CharSequence = buffer
        override fun getBufferEnd(): Int = end

        override fun advance() {
            start = tokenEnd
            if (start >= end) { type = null; return }
            // Here '#' and '-' or '+' count only in column 0, and '#' needs no space after it, so
            // "#tag" lexes as a header, where CommonMark, which the plug-in follows, allows up to
            // three spaces of indent and needs a space after the #s.
            val lineStart = start == 0 || buffer[start - 1] == '\n'
            var i = start
            type = when (buffer[i]) {
                '\n' -> { i++; MarkdownTokenTypes.EOL }
                '#' -> if (lineStart) { while (i < end && buffer[i] != '\n') i++; MarkdownTokenTypes.ATX_HEADER } else MarkdownTokenTypes.TEXT
                '*', '_' -> { while (i < end && buffer[i] == buffer[start]) i++; MarkdownTokenTypes.EMPH }
                '`' -> { i++; MarkdownTokenTypes.BACKTICK }
                '$' -> { i++; MarkdownTokenTypes.DOLLAR }
                '-', '+' -> if (lineStart && i + 1 < end && buffer[i + 1] == ' ') { i++; MarkdownTokenTypes.LIST_BULLET } else MarkdownTokenTypes.TEXT
                else -> MarkdownTokenTypes.TEXT
            }
            if (type === MarkdownTokenTypes.TEXT) {
                i++
                while (i < end && buffer[i] !in SPECIAL) i++
            }
            tokenEnd = i
        }
    }

    private companion object {
        val SPECIAL = setOf('\n', '*', '_', '`', '$', '#', '-', '+')
        /**
         * Runs of '*' or '_' of any length take the bold-marker colour here, and DOLLAR and TEXT
         * get none, where the plug-in colours italic markers apart from bold ones.
         */
        val KEYS = mapOf(
            MarkdownTokenTypes.ATX_HEADER to MarkdownHighlighterColors.HEADER,
            MarkdownTokenTypes.EMPH to MarkdownHighlighterColors.BOLD_MARKER,
            MarkdownTokenTypes.BACKTICK to MarkdownHighlighterColors.CODE_SPAN_MARKER,
            MarkdownTokenTypes.LIST_BULLET to MarkdownHighlighterColors.LIST_MARKER,
        )
    }
}
