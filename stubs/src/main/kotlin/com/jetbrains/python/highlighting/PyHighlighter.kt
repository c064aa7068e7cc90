// Stand-in for the Python plug-in: the colours of Python tokens.
package com.jetbrains.python.highlighting

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.python.lexer.PythonHighlightingLexer
import com.jetbrains.python.psi.LanguageLevel

class PyHighlighter(private val level: LanguageLevel) : SyntaxHighlighterBase() {
    override fun getHighlightingLexer(): Lexer = PythonHighlightingLexer(level)

    override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> = pack(KEYS[tokenType])

    companion object {
        // These keys are made without the fallback keys the plug-in gives them (its keyword key
        // falls back to the default keyword colour), so only a scheme that names them colours
        // them.
        @JvmField val PY_KEYWORD = TextAttributesKey.createTextAttributesKey("PY.KEYWORD")
        @JvmField val PY_NUMBER = TextAttributesKey.createTextAttributesKey("PY.NUMBER")
        @JvmField val PY_STRING = TextAttributesKey.createTextAttributesKey("PY.STRING")
        @JvmField val PY_LINE_COMMENT = TextAttributesKey.createTextAttributesKey("PY.LINE_COMMENT")
        @JvmField val PY_OPERATION_SIGN = TextAttributesKey.createTextAttributesKey("PY.OPERATION_SIGN")

        private val KEYS = mapOf(
            PythonHighlightingLexer.KEYWORD to PY_KEYWORD,
            PythonHighlightingLexer.NUMBER to PY_NUMBER,
            PythonHighlightingLexer.STRING to PY_STRING,
            PythonHighlightingLexer.COMMENT to PY_LINE_COMMENT,
            PythonHighlightingLexer.OPERATION to PY_OPERATION_SIGN,
        )
    }
}
