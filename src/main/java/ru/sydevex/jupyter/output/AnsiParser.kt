package ru.sydevex.jupyter.output

import java.awt.Color

/**
 * Minimal ANSI SGR (colour/style) parser producing colour-tagged text spans.
 *
 * Non-SGR CSI sequences (cursor movement, erase, DEC private modes, etc.) are
 * silently consumed so they never appear as literal text.
 *
 * This object is a pure function — no UI state, no file I/O.
 */
object AnsiParser {

    // -----------------------------------------------------------------------------------
    // Data model
    // -----------------------------------------------------------------------------------

    /** ANSI 16-colour palette (indices 0–15) as AWT [Color]. */
    enum class AnsiColor(val awt: Color) {
        /**
         * Entry order matters: applySgr picks colours by position, mapping codes 30–37 and 40–47
         * to entries 0–7 and codes 90–97 and 100–107 to entries 8–15. Reordering entries changes
         * every colour.
         */
        BLACK          (Color(0x00, 0x00, 0x00)),
        RED            (Color(0xAA, 0x00, 0x00)),
        GREEN          (Color(0x00, 0xAA, 0x00)),
        YELLOW         (Color(0xAA, 0x55, 0x00)),
        BLUE           (Color(0x00, 0x00, 0xAA)),
        MAGENTA        (Color(0xAA, 0x00, 0xAA)),
        CYAN           (Color(0x00, 0xAA, 0xAA)),
        WHITE          (Color(0xAA, 0xAA, 0xAA)),

        BRIGHT_BLACK   (Color(0x55, 0x55, 0x55)),
        BRIGHT_RED     (Color(0xFF, 0x55, 0x55)),
        BRIGHT_GREEN   (Color(0x55, 0xFF, 0x55)),
        BRIGHT_YELLOW  (Color(0xFF, 0xFF, 0x55)),
        BRIGHT_BLUE    (Color(0x55, 0x55, 0xFF)),
        BRIGHT_MAGENTA (Color(0xFF, 0x55, 0xFF)),
        BRIGHT_CYAN    (Color(0x55, 0xFF, 0xFF)),
        BRIGHT_WHITE   (Color(0xFF, 0xFF, 0xFF)),
    }

    /**
     * The current visual style state accumulated from SGR parameter sequences.
     * [DEFAULT] represents the reset state (all attributes off, default colours).
     */
    data class Style(
        val foreground: AnsiColor? = null,
        val background: AnsiColor? = null,
        val bold:       Boolean    = false,
        val italic:     Boolean    = false,
        val underline:  Boolean    = false,
    ) {
        companion object {
            /** The reset / plain-terminal style. */
            val DEFAULT = Style()
        }
    }

    /** A contiguous run of text that all share the same [Style]. */
    data class Span(val text: String, val style: Style)

    // -----------------------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------------------

    /**
     * Strips all ANSI escape sequences from [input], returning pure text with no colour
     * information. Equivalent to concatenating all [Span.text] values from [parse].
     */
    fun stripAnsi(input: String): String =
        parse(input).joinToString(separator = "") { it.text }

    /**
     * Parses [input] and returns a list of [Span]s, each carrying the text content and the
     * ANSI style that was active when that text was emitted.
     *
     * The parser:
     *  - Splits on complete CSI `ESC [ … <final-byte>` sequences; SGR `ESC [ … m`
     *    sequences also update the accumulated style.
     *  - Consumes (and discards) all other CSI sequences (`ESC [ … <letter>`).
     *  - Consumes OSC sequences (`ESC ] … BEL` or `ESC ] … ESC \`).
     *  - Consumes bare `ESC` that is not part of a known sequence (discards the ESC).
     *  - Omits empty spans.
     */
    fun parse(input: String): List<Span> {
        val result = mutableListOf<Span>()
        // The style carries across the whole input until reset, and each call starts from DEFAULT.
        var currentStyle = Style.DEFAULT
        val buf = StringBuilder()

        /** Flush [buf] into a new [Span] with [currentStyle], then reset the buffer. */
        fun flush() {
            // The empty check keeps adjacent sequences such as ESC[1m ESC[31m from producing empty
            // spans.
            if (buf.isNotEmpty()) {
                result += Span(buf.toString(), currentStyle)
                buf.clear()
            }
        }

        var i = 0
        while (i < input.length) {
            val ch = input[i]

            if (ch != '\u001B') {
                buf.append(ch)
                i++
                continue
            }

            // `ch == ESC`
            val next = input.getOrNull(i + 1)

            when {
                // ------------------------------------------------------------------
                // CSI sequence: ESC [ <params> <final-byte>
                // Covers SGR (final byte == 'm') and all other CSI sequences
                // (final byte == any other letter in @–~).
                // ------------------------------------------------------------------
                next == '[' -> {
                    // Advance past ESC [
                    var j = i + 2
                    // Parameter bytes: 0x20–0x3F  (digits, ';', spaces, …)
                    while (j < input.length && input[j] in ' '..'\u003F') j++
                    val finalByte = input.getOrNull(j)
                    // Only the ESC is dropped here. The '[' and any parameter bytes are then read
                    // as ordinary text, so an unterminated "ESC[31" shows as "[31".
                    if (finalByte == null || finalByte !in '\u0040'..'\u007E') {
                        // Incomplete CSI — discard the ESC and continue.
                        i++
                        continue
                    }

                    // Flushing before the style change gives the text collected so far the old
                    // style. Non-SGR sequences also flush, so they still split spans.
                    flush()
                    if (finalByte == 'm') {
                        // SGR sequence — apply it to the current style.
                        val params = input.substring(i + 2, j)
                        currentStyle = applySgr(currentStyle, params)
                    }
                    // else: non-SGR CSI (cursor movement, erase, DEC private, …) — consume.

                    i = j + 1
                }

                // ------------------------------------------------------------------
                // OSC sequence: ESC ] <payload> BEL
                //           or  ESC ] <payload> ESC \
                // Window-title or hyperlink sequences — consume through terminator.
                // ------------------------------------------------------------------
                next == ']' -> {
                    // No flush here because an OSC leaves the style unchanged, so text on both
                    // sides joins into one span. Without a BEL or ESC \ terminator, the loop runs
                    // to the end and all remaining input is discarded.
                    var j = i + 2
                    var foundTerminator = false
                    while (j < input.length) {
                        if (input[j] == '\u0007') {          // BEL
                            j++
                            foundTerminator = true
                            break
                        }
                        if (input[j] == '\u001B' && j + 1 < input.length &&
                            input[j + 1] == '\\') {          // ESC \
                            j += 2
                            foundTerminator = true
                            break
                        }
                        j++
                    }
                    i = if (foundTerminator) j else j   // position after terminator or end of string
                }

                // ------------------------------------------------------------------
                // Bare ESC with something unrecognised — consume the ESC and move on.
                // ------------------------------------------------------------------
                else -> {
                    // Only the ESC is dropped, and the following character stays as text; for
                    // example, ESC ( B leaves "(B".
                    i++
                }
            }
        }

        // Emits any text after the last escape sequence.
        flush()
        return result
    }

    // -----------------------------------------------------------------------------------
    // SGR application
    // -----------------------------------------------------------------------------------

    /**
     * Applies the SGR [params] string (the text between `ESC [` and `m`) to [current]
     * and returns the resulting [Style].
     *
     * [params] is a semicolon-separated list of numeric codes. Unknown codes are ignored.
     */
    private fun applySgr(current: Style, params: String): Style {
        // An absent or empty parameter means an implicit reset.
        if (params.isEmpty()) return Style.DEFAULT

        // Fields that are not integers, including empty ones, are dropped rather than read as 0,
        // so "1;;31" acts as "1;31". Dropping shifts positions, which affects the 38/48 lookahead.
        val codes = params.split(';').mapNotNull { it.toIntOrNull() }
        var style = current
        var idx = 0

        while (idx < codes.size) {
            val code = codes[idx]
            style = when (code) {
                // A reset discards everything earlier in the same list, so "1;0;4" yields only
                // underline.
                0        -> Style.DEFAULT
                1        -> style.copy(bold = true)
                3        -> style.copy(italic = true)
                4        -> style.copy(underline = true)
                22       -> style.copy(bold = false)
                23       -> style.copy(italic = false)
                24       -> style.copy(underline = false)
                in 30..37   -> style.copy(foreground = AnsiColor.entries[code - 30])
                in 90..97   -> style.copy(foreground = AnsiColor.entries[code - 90 + 8])
                in 40..47   -> style.copy(background = AnsiColor.entries[code - 40])
                in 100..107 -> style.copy(background = AnsiColor.entries[code - 100 + 8])
                39       -> style.copy(foreground = null)   // default fg
                49       -> style.copy(background = null)   // default bg
                // Extended colour selectors (256-colour and truecolour).
                // We consume and discard them since AnsiColor carries 16 entries.
                // 38;5;<n>  — 256-colour foreground
                // 38;2;r;g;b — truecolour foreground
                38, 48   -> {
                    // The colour operands are skipped so they are not read as codes. For
                    // "38;5;196;1" this jumps to index 2, and the increment below lands on 1
                    // (bold). "38;2;r;g;b" skips four fields. Any other selector skips nothing,
                    // and the next field is read as its own code.
                    when (codes.getOrNull(idx + 1)) {
                        5 -> idx += 2   // skip ;5;<n>
                        2 -> idx += 4   // skip ;2;r;g;b
                        else -> Unit
                    }
                    style  // extended colours discarded — keep existing style
                }
                else     -> style   // unknown code — ignore
            }
            idx++
        }

        return style
    }
}
