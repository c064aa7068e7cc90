package ru.sydevex.jupyter.platform

import com.intellij.lexer.Lexer
import com.intellij.lexer.LexerBase
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.psi.tree.IElementType

/**
 * Highlighting lexer for a whole notebook buffer: cell marker lines become [MARKER]
 * tokens, and each run of body lines between markers is lexed with the lexer for the
 * kind of the preceding marker (code, markdown, or a single raw-text token).
 */
class NotebookHighlightLexer(
    private val codeLexer: Lexer,
    private val markdownLexer: Lexer,
) : LexerBase() {

    /**
     * Offsets are absolute within the whole buffer, not relative to a run.
     */
    private class Tok(val start: Int, val end: Int, val type: IElementType)

    private var buffer: CharSequence = ""
    private var bufferEnd = 0
    private var tokens: List<Tok> = emptyList()
    private var index = 0

    /**
     * The buffer is always re-tokenized from offset 0 up to endOffset, and startOffset only picks
     * the first token returned. initialState is ignored because getState is always 0.
     */
    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        this.bufferEnd = endOffset
        tokens = tokenize(buffer, endOffset)
        val first = tokens.indexOfFirst { it.start >= startOffset }
        // If no token starts at or after startOffset, the lexer begins at end of input.
        index = if (first < 0) tokens.size else first
    }

    override fun getState(): Int = 0
    override fun getTokenType(): IElementType? = tokens.getOrNull(index)?.type
    /**
     * Past the last token, start and end both report bufferEnd, which gives an empty token.
     */
    override fun getTokenStart(): Int = tokens.getOrNull(index)?.start ?: bufferEnd
    override fun getTokenEnd(): Int = tokens.getOrNull(index)?.end ?: bufferEnd
    override fun advance() { index++ }
    override fun getBufferSequence(): CharSequence = buffer
    override fun getBufferEnd(): Int = bufferEnd

    private fun tokenize(buf: CharSequence, end: Int): List<Tok> {
        val out = ArrayList<Tok>()
        // Body lines before the first marker are lexed as code.
        var kind = CellType.CODE
        var i = 0
        while (i < end) {
            val nl = lineBreak(buf, i, end)
            // A marker token includes its trailing newline. The last line may have none.
            val lineEnd = if (nl < end) nl + 1 else end
            val marker = CellMarkerScanner.classifyLine(buf, i, nl)
            if (marker != null) {
                kind = marker
                out.add(Tok(i, lineEnd, MARKER))
                i = lineEnd
                continue
            }
            val runStart = i
            var lineStart = i
            var runEnd = lineEnd
            // Gather the contiguous body lines that share this region, then lex them as
            // one run — keeps a multi-line Python token alive across line breaks.
            run@ while (lineStart < end) {
                val n2 = lineBreak(buf, lineStart, end)
                if (CellMarkerScanner.classifyLine(buf, lineStart, n2) != null) break@run
                runEnd = if (n2 < end) n2 + 1 else end
                lineStart = runEnd
            }
            appendRun(out, buf, runStart, runEnd, kind)
            i = runEnd
        }
        return out
    }

    /** Lexes `[start,end)` with the lexer for `kind`; a raw run becomes one plain token. */
    private fun appendRun(out: MutableList<Tok>, buf: CharSequence, start: Int, end: Int, kind: CellType) {
        if (start >= end) return
        when (kind) {
            CellType.RAW -> out.add(Tok(start, end, RAW_TEXT))
            CellType.CODE -> lexInto(out, codeLexer, buf, start, end)
            CellType.MARKDOWN -> lexInto(out, markdownLexer, buf, start, end)
        }
    }

    private fun lexInto(out: MutableList<Tok>, lexer: Lexer, buf: CharSequence, start: Int, end: Int) {
        val text = buf.subSequence(start, end)
        // The sub-lexer sees offsets relative to the run, so they are shifted by start below.
        lexer.start(text, 0, text.length, 0)
        while (true) {
            val type = lexer.tokenType ?: break
            out.add(Tok(start + lexer.tokenStart, start + lexer.tokenEnd, type))
            lexer.advance()
        }
    }

    /** Index of the `\n` ending the line starting at `from` (`end` if none). */
    private fun lineBreak(buf: CharSequence, from: Int, end: Int): Int {
        var i = from
        while (i < end && buf[i] != '\n') i++
        return i
    }

    companion object {
        /** Cell marker line. */
        val MARKER: IElementType = IElementType("OIJP_HL_MARKER", JupyterPythonLanguage)

        /** Raw-cell body, emitted as a single plain-text token. */
        val RAW_TEXT: IElementType = IElementType("OIJP_HL_RAW", JupyterPythonLanguage)
    }
}
