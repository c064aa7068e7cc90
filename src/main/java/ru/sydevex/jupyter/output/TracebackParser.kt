package ru.sydevex.jupyter.output

import ru.sydevex.jupyter.ipynb.Output
import kotlin.ranges.IntRange
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Parses a Jupyter traceback for `File "<path>", line <N>` (IPython 8: `File <path>:<N>`) and
 * `Cell In[<N>], line <M>` (IPython 8.0-8.5: `Cell In [<N>], line <M>`) frames.
 *
 * Two consumer shapes:
 *  - [framesInLine] parses a single (already ANSI-stripped) traceback line and
 *    returns frame matches with row-relative column ranges.
 *  - [extractFrames] aggregates all frames in an [Output.Error]'s traceback.
 */
object TracebackParser {

    data class FrameRef(val filePath: String, val line: Int)

    data class MatchedFrame(val range: IntRange, val frame: FrameRef)

    /**
     * Frame regex — captures the file or cell token and the (1-based) line.
     * Forms covered:
     *  - `  File "/path/to/foo.py", line 5, in <module>` or `File /path/to/foo.py:5, in f()`
     *  - `Cell In[3], line 7` or `Cell In [3], line 7`
     */
    private val FILE_LINE_REGEX =
        Regex("""File\s+(?:"([^"]+)",\s+line\s+|([^\s"]+?):)(\d+)""", RegexOption.IGNORE_CASE)
    private val CELL_LINE_REGEX =
        Regex("""Cell\s+In\s*\[(\d+)],\s+line\s+(\d+)""", RegexOption.IGNORE_CASE)

    /**
     * Returns frame matches found in a single already-ANSI-stripped traceback
     * line, sorted by column-start.
     */
    fun framesInLine(plainLine: String): List<MatchedFrame> {
        val out = mutableListOf<MatchedFrame>()
        /**
         * Digit runs too large for Int make toIntOrNull return null, so that frame is skipped
         * instead of throwing.
         */
        FILE_LINE_REGEX.findAll(plainLine).forEach { m ->
            val line = m.groupValues[3].toIntOrNull() ?: return@forEach
            out += MatchedFrame(m.range, FrameRef(m.groupValues[1].ifEmpty { m.groupValues[2] }, line))
        }
        CELL_LINE_REGEX.findAll(plainLine).forEach { m ->
            val line = m.groupValues[2].toIntOrNull() ?: return@forEach
            // Cell frames get a fixed-case synthetic path: "cell in[3], line 7" yields
            // FrameRef("Cell In[3]", 7).
            out += MatchedFrame(m.range, FrameRef("Cell In[${m.groupValues[1]}]", line))
        }
        /**
         * File matches are appended before Cell matches, so sorting restores column order: a Cell
         * frame at column 0 precedes a File frame at column 20.
         */
        return out.sortedBy { it.range.first }
    }

    /**
     * Aggregates every frame in an Error's traceback (ANSI-stripped first).
     * Pure-text scan — does not look ahead at the trailing
     * `<ename>: <evalue>` line, which has no line-number info.
     */
    fun extractFrames(error: Output.Error): List<FrameRef> {
        val out = mutableListOf<FrameRef>()
        error.traceback.forEach { raw ->
            val line = AnsiParser.stripAnsi(raw)
            FILE_LINE_REGEX.findAll(line).forEach { m ->
                m.groupValues[3].toIntOrNull()?.let { ln ->
                    out += FrameRef(m.groupValues[1].ifEmpty { m.groupValues[2] }, ln)
                }
            }
            CELL_LINE_REGEX.findAll(line).forEach { m ->
                m.groupValues[2].toIntOrNull()?.let { ln ->
                    out += FrameRef("Cell In[${m.groupValues[1]}]", ln)
                }
            }
        }
        // Ordered per traceback line, with File frames before Cell frames within a line rather
        // than by column. Repeated frames are kept.
        return out
    }
}
