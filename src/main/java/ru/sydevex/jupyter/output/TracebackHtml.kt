package ru.sydevex.jupyter.output

import ru.sydevex.jupyter.ipynb.Output

/**
 * Renders a Python traceback as a small HTML fragment for a Swing [javax.swing.JEditorPane],
 * with each frame location a clickable link. Clicking a link carries an `oide:<frameIndex>`
 * href that [frameIndexOf] reads back.
 *
 * Pure string→markup with no Swing/IDE dependency.
 */
object TracebackHtml {

    /** One HTML fragment plus the frames its links point at (frame i ↔ `href="oide:i"`). */
    data class Rendered(val html: String, val frames: List<TracebackParser.FrameRef>)

    /** Uses `white-space:pre-wrap` so leading indentation and newlines survive, keeping the
     *  traceback's structure intact; the text is drawn in [colorHex]. */
    fun render(error: Output.Error, colorHex: String = DEFAULT_ERROR_COLOR): Rendered {
        val frames = mutableListOf<TracebackParser.FrameRef>()
        val sb = StringBuilder()
        for (raw in error.traceback) {
            // Each traceback entry is normalized to plain text, then emitted line by line.
            val plain = AnsiParser.stripAnsi(raw)
            // Accepts both \n and \r\n line ends. Every line, including the last, is followed by
            // <br>.
            for (line in plain.split(Regex("\\r?\\n"))) {
                sb.append(linkifyLine(line, frames)).append("<br>")
            }
        }
        val body = "<html><body style=\"font-family:monospace;font-size:12px;white-space:pre-wrap;" +
            "color:$colorHex;margin:0;padding:4px 8px;\">$sb</body></html>"
        return Rendered(body, frames)
    }

    /**
     * Escapes one traceback line and turns each frame location into an `oide:<i>` anchor, in a
     * single pass over the *plain* line, so frame indices follow [frames] order.
     */
    private fun linkifyLine(
        plain: String,
        frames: MutableList<TracebackParser.FrameRef>,
    ): String {
        val matches = TracebackParser.framesInLine(plain)
        if (matches.isEmpty()) return esc(plain)
        val sb = StringBuilder()
        var cursor = 0
        for (mf in matches) {
            // Skips a match that starts inside text already linked, so no character is emitted
            // twice.
            if (mf.range.first < cursor) continue
            if (mf.range.first > cursor) sb.append(esc(plain.substring(cursor, mf.range.first)))
            // The index is read before appending, so href i is the frame's position in the shared
            // list. That list spans every line of one render, and frameIndexOf relies on this
            // order.
            val i = frames.size
            frames += mf.frame
            sb.append("""<a href="oide:$i">""")
              .append(esc(plain.substring(mf.range.first, mf.range.last + 1)))
              .append("</a>")
            // range.last is inclusive, so a match over 4..9 moves the cursor to 10.
            cursor = mf.range.last + 1
        }
        // Text after the last match still has to be escaped and emitted.
        if (cursor < plain.length) sb.append(esc(plain.substring(cursor)))
        return sb.toString()
    }

    /** Escapes &, <, > and preserves runs of two-or-more spaces so column alignment survives
     *  (HTML otherwise collapses consecutive spaces, mangling the traceback's indentation). */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // Non-breaking spaces keep consecutive spaces from collapsing.
            .replace(Regex(" {2,}")) { "&nbsp;".repeat(it.value.length) }

    /** Reads the clicked frame index out of an `oide:<i>` href (the only links we emit). */
    fun frameIndexOf(href: String): Int? =
        if (href.startsWith(HREF_PREFIX)) href.substring(HREF_PREFIX.length).toIntOrNull() else null

    /** URL scheme used on the traceback links. */
    private const val HREF_PREFIX = "oide:"

    /** Exception-red default text color for [render]. */
    const val DEFAULT_ERROR_COLOR = "#c0392b"
}
