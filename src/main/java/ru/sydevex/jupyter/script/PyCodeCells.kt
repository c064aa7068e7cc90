package ru.sydevex.jupyter.script

/**
 * Splits `# %%` style "code cells" inside `.py` files (Jupyter-like compact format).
 */
internal object PyCodeCells {

    const val RUN_CELL_ACTION_ID = "openide.jupyter.script.runCell"

    val CELL_SEPARATORS = listOf(
        "# %%",
        "#%%",
        "# <codecell>",
        "# In[",
        "# COMMAND ----------",
    )

    fun isSeparatorLine(lineText: CharSequence): Boolean {
        // Leading whitespace is ignored, so indented separators also count.
        val trimmed = lineText.trimStart()
        return CELL_SEPARATORS.any { trimmed.startsWith(it) }
    }

    /** 0-based line numbers where a cell separator starts. */
    fun allMarkerLines(text: CharSequence): List<Int> {
        val result = ArrayList<Int>()
        var line = 0
        var start = 0
        var i = 0
        val n = text.length
        // Runs one step past the end so a last line with no trailing newline is still checked;
        // "a\n" counts as two lines, the second one empty.
        while (i <= n) {
            if (i == n || text[i] == '\n') {
                if (isSeparatorLine(text.subSequence(start, i))) {
                    result.add(line)
                }
                line++
                start = i + 1
            }
            i++
        }
        return result
    }

    /** Separator lines after line 0. */
    fun separatorLines(text: CharSequence): List<Int> = allMarkerLines(text).filter { it > 0 }

    /**
     * Closed line ranges (inclusive) of each cell.
     * If there are no separator lines or no lines at all, returns an empty list.
     */
    fun cellRanges(markerLines: List<Int>, lineCount: Int): List<IntRange> {
        if (markerLines.isEmpty() || lineCount <= 0) return emptyList()
        val starts = ArrayList<Int>()
        // Lines before the first marker form their own cell starting at line 0.
        if (markerLines.first() != 0) {
            starts.add(0)
        }
        starts.addAll(markerLines)
        val ranges = ArrayList<IntRange>(starts.size)
        for (i in starts.indices) {
            val startLine = starts[i]
            // Example: markers [3, 7] with lineCount 10 give starts [0, 3, 7] and ranges 0..2,
            // 3..6 and 7..9.
            val endExclusive = if (i + 1 < starts.size) starts[i + 1] else lineCount
            val endInclusive = endExclusive - 1
            // Skips empty ranges from duplicate markers or markers at or past lineCount.
            if (endInclusive >= startLine) {
                ranges.add(startLine..endInclusive)
            }
        }
        return ranges
    }
}
