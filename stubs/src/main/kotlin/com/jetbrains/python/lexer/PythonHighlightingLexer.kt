// Stand-in for the Python plug-in: a lexer of Python source for colouring (keywords, names, numbers, strings, comments).
package com.jetbrains.python.lexer

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.psi.LanguageLevel

/**
 * Here level is ignored and the keyword set is the same for every language level, where the
 * plug-in's lexer treats some words differently by level.
 */
class PythonHighlightingLexer(private val level: LanguageLevel) : LexerBase() {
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
        var i = start
        val c = buffer[i]
        type = when {
            c == '\n' || c == ' ' || c == '\t' || c == '\r' -> { while (i < end && buffer[i].isWhitespace()) i++; WHITE_SPACE }
            c == '#' -> { while (i < end && buffer[i] != '\n') i++; COMMENT }
            c == '"' || c == '\'' -> { i = stringEnd(i); STRING }
            c.isDigit() -> { while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '.' || buffer[i] == '_')) i++; NUMBER }
            c.isLetter() || c == '_' -> {
                while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '_')) i++
                if (i < end && (buffer[i] == '"' || buffer[i] == '\'') && buffer.subSequence(start, i).toString().lowercase() in PREFIXES) {
                    i = stringEnd(i); STRING
                } else if (buffer.subSequence(start, i).toString() in KEYWORDS) KEYWORD else IDENTIFIER
            }
            else -> { i++; OPERATION }
        }
        tokenEnd = i
    }

    /** The end of the string literal opening at [from], triple-quoted or not; an unclosed one runs to its line's end. */
    private fun stringEnd(from: Int): Int {
        val q = buffer[from]
        val triple = from + 2 < end && buffer[from + 1] == q && buffer[from + 2] == q
        var i = from + if (triple) 3 else 1
        while (i < end) {
            val ch = buffer[i]
            if (ch == '\\') { i += 2; continue }
            if (!triple && ch == '\n') return i
            if (ch == q && (!triple || (i + 2 < end && buffer[i + 1] == q && buffer[i + 2] == q))) return i + if (triple) 3 else 1
            i++
        }
        return end
    }

    companion object {
        @JvmField val KEYWORD = IElementType("Py:KEYWORD", PythonLanguage.INSTANCE)
        @JvmField val IDENTIFIER = IElementType("Py:IDENTIFIER", PythonLanguage.INSTANCE)
        @JvmField val NUMBER = IElementType("Py:NUMBER", PythonLanguage.INSTANCE)
        @JvmField val STRING = IElementType("Py:STRING", PythonLanguage.INSTANCE)
        @JvmField val COMMENT = IElementType("Py:COMMENT", PythonLanguage.INSTANCE)
        @JvmField val OPERATION = IElementType("Py:OPERATION", PythonLanguage.INSTANCE)
        @JvmField val WHITE_SPACE = IElementType("Py:WHITE_SPACE", PythonLanguage.INSTANCE)

        private val PREFIXES = setOf("r", "b", "f", "u", "rb", "br", "fr", "rf")
        private val KEYWORDS = setOf(
            "False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del",
            "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda",
            "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield",
        )
    }
}
