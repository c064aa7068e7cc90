package ru.sydevex.jupyter.platform

object EmptyCellPadding {
    /**
     * Separator lines to insert, computed from a single [CellMarkerScanner] pass:
     * - a marker with no source line after it terminates the document — its insertion
     *   point is [chars].length;
     * - a marker directly followed by the next marker gets one separator inserted
     *   before that next marker; a blank line already between them means no insertion.
     */
    fun insertions(chars: CharSequence): List<Int> {
        val markers = CellMarkerScanner.scan(chars)
        if (markers.isEmpty()) return emptyList()
        val out = ArrayList<Int>()
        for ((i, marker) in markers.withIndex()) {
            // The marker's line runs to the end of the text with no newline after it. For example,
            // "#%%" alone gives [3].
            if (lineEndOffset(chars, marker.offset) >= chars.length) {
                out.add(chars.length)
                continue
            }
            val next = markers.getOrNull(i + 1)
            // Two markers on consecutive lines get a newline before the second, leaving a blank
            // line between them.
            if (next != null && next.lineIndex == marker.lineIndex + 1) out.add(next.offset)
        }
        return out
    }

    /**
     * Returns the index of the next '\n', or chars.length if there is none.
     */
    private fun lineEndOffset(chars: CharSequence, lineStart: Int): Int {
        var end = lineStart
        while (end < chars.length && chars[end] != '\n') end++
        return end
    }
}
