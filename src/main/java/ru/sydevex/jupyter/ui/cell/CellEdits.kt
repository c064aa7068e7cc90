package ru.sydevex.jupyter.ui.cell

/**
 * Pure (IDE-free) compute helpers for the cell structural edits. Each returns an [Edit] — a
 * replacement for the span [start, end) plus a caret offset (-1 = keep the caret where it is).
 */
object CellEdits {

    /**
     * start == end means a pure insertion.
     */
    data class Edit(val start: Int, val end: Int, val replacement: String, val caret: Int)

    /** Offset of the start of line [line] (0-based). */
    fun lineStartOffset(text: String, line: Int): Int {
        if (line <= 0) return 0
        var i = 0; var left = line
        /**
         * Returns the offset just after the line-th newline: in "a\nb\n", line 1 gives 2 and line
         * 2 gives 4.
         */
        while (i < text.length) { if (text[i] == '\n') { left--; if (left == 0) return i + 1 }; i++ }
        /**
         * A line past the last newline maps to text.length, so callers passing lastLine + 1 for
         * the final cell get EOF.
         */
        return text.length
    }

    /** Offset of the end of line [line] (0-based), excluding its newline. */
    fun lineEndOffset(text: String, line: Int): Int {
        var i = lineStartOffset(text, line)
        while (i < text.length && text[i] != '\n') i++
        return i
    }

    /**
     * Add a new cell with [marker] below the cell spanning [firstLine, lastLine].
     *  - Interior: `marker + "\n\n"` is inserted at the start of the line after the cell.
     *  - At EOF: `marker + "\n"` is appended, preceded by a `\n` when the text doesn't end with one
     *    and by another `\n` when the cell's body lines are all empty.
     * The caret goes just past the new marker line.
     */
    fun addBelow(text: String, firstLine: Int, lastLine: Int, marker: String): Edit {
        val start = lineStartOffset(text, lastLine + 1)
        val atEof = start >= text.length
        // append a leading \n only when text doesn't already end with one; else the marker line would
        // glue onto the previous body line.
        val leadNl = atEof && text.isNotEmpty() && text[text.length - 1] != '\n'
        // At EOF, an all-empty body gets an extra blank line before the new marker.
        val blankBefore = atEof && linesBlank(text, firstLine + 1, lastLine)
        // For "#%%\nx" with lines 0..1 and marker "#%%", start is 5 (EOF), pre is 1, repl is
        // "\n#%%\n" and the caret is 10, the new end of text.
        val pre = (if (leadNl) 1 else 0) + (if (blankBefore) 1 else 0)
        val repl = "\n".repeat(pre) + marker + "\n" + (if (atEof) "" else "\n")
        val caret = start + pre + marker.length + 1 // just past the new marker's own "\n"
        return Edit(start, start, repl, caret)
    }

    /** True iff all lines [fromLine, toLine] (0-based, inclusive) are empty. */
    private fun linesBlank(text: String, fromLine: Int, toLine: Int): Boolean {
        // A marker-only cell has no body lines and counts as blank.
        if (fromLine > toLine) return true
        for (line in fromLine..toLine) {
            val s = lineStartOffset(text, line); val e = lineEndOffset(text, line)
            // Only zero-length lines are blank; whitespace-only lines are not.
            if (e > s) return false
        }
        return true
    }

    /** Add a new cell with [marker] ABOVE the cell starting at [firstLine]: inserts
     *  `marker + "\n\n"` at that line's start. Caret lands just past the new marker. */
    fun addAbove(text: String, firstLine: Int, marker: String): Edit {
        val start = lineStartOffset(text, firstLine)
        // The second newline leaves an empty body line, and the caret lands at its start.
        return Edit(start, start, marker + "\n\n", caret = start + marker.length + 1)
    }

    /**
     * Delete the cell spanning [firstLine, lastLine] (0-based), preserving the rest of the doc.
     *  - Only cell ([onlyCell]): the whole text is replaced by an empty `#%%` cell.
     *  - Otherwise the whole lines [firstLine, lastLine+1) are dropped; caret lands at the deletion start.
     */
    fun delete(text: String, firstLine: Int, lastLine: Int, onlyCell: Boolean): Edit {
        // The replacement marker is plain `#%%` whatever the deleted cell's kind, with the caret
        // right after it.
        if (onlyCell) {
            val marker = "#%%\n"
            return Edit(0, text.length, marker, caret = marker.length)
        }
        val start = lineStartOffset(text, firstLine)
        val end = lineStartOffset(text, lastLine + 1) // start of next line (includes this cell's trailing \n)
        // When the cell reaches EOF, also drop the newline ending the previous line so no dangling
        // empty line is left behind.
        val finalStart = if (end >= text.length && start > 0 && text[start - 1] == '\n') start - 1 else start
        return Edit(finalStart, end, "", caret = finalStart)
    }

    /** Rewrite the cell's marker line to [marker] (e.g. `#%% md`). Caret stays put (-1 = keep). */
    fun changeType(text: String, firstLine: Int, marker: String): Edit {
        val start = lineStartOffset(text, firstLine)
        val end = lineEndOffset(text, firstLine)
        // Only the marker text is replaced; its newline stays, so line numbering is unchanged.
        return Edit(start, end, marker, caret = -1)
    }

    /**
     * Swap the two adjacent whole-line blocks [upperFirstLine, lowerFirstLine) and
     * [lowerFirstLine, lowerLastLine], keeping the rest of the doc intact. The lower block is
     * newline-terminated before the upper block is appended after it.
     *  - [caretFollowsUpper]=true: caret lands where the upper block now starts
     *    (`rangeStart + normalized lower block length`).
     *  - [caretFollowsUpper]=false: caret lands at `rangeStart`.
     * If the pair reaches EOF and the doc doesn't end with a newline, the result's final newline is
     * dropped so the doc keeps its ending.
     */
    fun moveSwap(text: String, upperFirstLine: Int, lowerFirstLine: Int, lowerLastLine: Int, caretFollowsUpper: Boolean = false): Edit {
        val s = lineStartOffset(text, upperFirstLine)
        val mid = lineStartOffset(text, lowerFirstLine)
        val e = lineStartOffset(text, lowerLastLine + 1)
        val upper = text.substring(s, mid)
        val lower = text.substring(mid, e)
        val docEndsNl = text.isEmpty() || text[text.length - 1] == '\n'
        val lastBlockNoNl = e >= text.length && !docEndsNl
        val lowerNorm = if (lower.endsWith("\n")) lower else lower + "\n"
        var newRange = lowerNorm + upper
        // For "#%%\na\n#%%\nb" with lines 0, 2, 3, the range 0..11 becomes "#%%\nb\n#%%\na", and
        // the caret following upper is 6.
        if (lastBlockNoNl && newRange.endsWith("\n")) newRange = newRange.substring(0, newRange.length - 1)
        val caret = if (caretFollowsUpper) s + lowerNorm.length else s
        return Edit(s, e, newRange, caret = caret)
    }

    /** The text range [start, end) covering the whole lines [firstLine, lastLine]. */
    fun cellRange(text: String, firstLine: Int, lastLine: Int): Pair<Int, Int> =
        lineStartOffset(text, firstLine) to lineStartOffset(text, lastLine + 1)

    /** Start offset of the line after [nextFirstLine], capped at [nextLastLine]. */
    fun selectBelowCaret(text: String, nextFirstLine: Int, nextLastLine: Int): Int =
        lineStartOffset(text, (nextFirstLine + 1).coerceAtMost(nextLastLine))

    /**
     * Remove the marker line of the cell starting at [nextFirstLine], so its body joins the cell
     * above. Caret stays put (-1 = keep).
     */
    fun mergeWithBelow(text: String, nextFirstLine: Int): Edit {
        val s = lineStartOffset(text, nextFirstLine)
        // The marker's newline goes with it; a marker on the last line without a newline makes e
        // equal text.length.
        val e = lineStartOffset(text, nextFirstLine + 1) // start of the next body line
        return Edit(s, e, "", caret = -1)
    }

    /**
     * Split a cell at [splitLine] (0-based): a fresh [marker] line is inserted at that line's start,
     * beginning a new cell there. Caret lands just past the new marker.
     */
    fun splitAtLine(text: String, splitLine: Int, marker: String): Edit {
        val at = lineStartOffset(text, splitLine)
        return Edit(at, at, marker + "\n", caret = at + marker.length + 1)
    }

    /** The raw text of the whole-line cell block [firstLine, lastLine] (trailing newline if present). */
    fun cellBlock(text: String, firstLine: Int, lastLine: Int): String {
        val (s, e) = cellRange(text, firstLine, lastLine)
        return text.substring(s, e)
    }

    /**
     * Paste [block] (a complete cell: marker + body) as a new cell below the line [lastLine]. The
     * block is newline-terminated; at EOF without a trailing newline a leading `\n` is added so the
     * previous body doesn't glue onto the pasted marker. Caret lands just past the pasted first line.
     */
    fun pasteBelow(text: String, lastLine: Int, block: String): Edit {
        val start = lineStartOffset(text, lastLine + 1)
        val atEof = start >= text.length
        val leadNl = atEof && text.isNotEmpty() && text[text.length - 1] != '\n'
        val blk = if (block.endsWith("\n")) block else block + "\n"
        val repl = (if (leadNl) "\n" else "") + blk
        // blk always ends with "\n", so the first newline closes the pasted marker line.
        val markerLine = blk.indexOf('\n').let { if (it < 0) blk.length else it } // marker = first line
        val caret = start + (if (leadNl) 1 else 0) + markerLine + 1 // just past the paste marker's own "\n"
        return Edit(start, start, repl, caret = caret)
    }
}
