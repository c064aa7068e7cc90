/*
 * Lexer that returns the whole requested range as one `JUPYTER_PYTHON_CONTENT` token and then
 * stops. It holds no lexing state, so `getState` is always 0 and `initialState` is ignored.
 */
package ru.sydevex.jupyter.platform

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType

/**
 * Pass-through lexer: весь диапазон отдаётся одним токеном `JUPYTER_PYTHON_CONTENT`.
 */
class JupyterPythonLexer : LexerBase() {
    private var buffer: CharSequence = ""
    private var bufEnd: Int = 0
    private var tokStart: Int = 0
    private var tokEnd: Int = 0

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        this.bufEnd = endOffset
        this.tokStart = startOffset
        this.tokEnd = endOffset
    }

    override fun getState(): Int = 0
    /**
     * An empty range (start equal to end) produces no token at all.
     */
    override fun getTokenType(): IElementType? = if (tokStart < tokEnd) JUPYTER_PYTHON_CONTENT else null
    override fun getTokenStart(): Int = tokStart
    override fun getTokenEnd(): Int = tokEnd
    /**
     * After the single token, both positions move to `bufEnd`, so `getTokenType` returns null and
     * lexing ends.
     */
    override fun advance() { tokStart = bufEnd; tokEnd = bufEnd }
    override fun getBufferSequence(): CharSequence = buffer
    override fun getBufferEnd(): Int = bufEnd
}
