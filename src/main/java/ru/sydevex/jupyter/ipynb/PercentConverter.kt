package ru.sydevex.jupyter.ipynb

/**
 * Converts between a notebook and the "percent format" Python script
 * (`# %%`): code runs as plain Python, markdown cells are `#`-commented,
 * raw cells are `#`-commented.
 *
 * Per-cell metadata, ids and outputs are dropped, so this is not a lossless
 * round-trip.
 */
object PercentConverter {
    const val CODE_MARKER = "# %%"
    const val MARKDOWN_MARKER = "# %% [markdown]"
    const val RAW_MARKER = "# %% [raw]"

    fun toPercent(notebook: Notebook): String {
        val out = StringBuilder()
        notebook.cells.forEachIndexed { i, cell ->
            if (i > 0) out.append('\n')
            when (cell) {
                is Cell.Code -> {
                    out.append(CODE_MARKER).append('\n')
                    out.append(cell.source.text)
                }
                is Cell.Markdown -> {
                    out.append(MARKDOWN_MARKER).append('\n')
                    out.append(commentBlock(cell.source.text))
                }
                is Cell.Raw -> {
                    out.append(RAW_MARKER).append('\n')
                    out.append(commentBlock(cell.source.text))
                }
            }
            // Add a newline only when the cell text does not already end
            // with one, so the cell body is always newline-terminated.
            if (out.isNotEmpty() && out.last() != '\n') out.append('\n')
        }
        return out.toString()
    }

    fun fromPercent(py: String): Notebook {
        // Splitting only on '\n' leaves '\r' at the end of CRLF lines, but classify's trimEnd
        // still recognises the markers on them.
        val lines = py.split('\n')
        val markers = ArrayList<Pair<Int, Kind>>()
        lines.forEachIndexed { i, line ->
            val kind = classify(line) ?: return@forEachIndexed
            markers.add(i to kind)
        }
        // No cell markers at all: treat the whole thing as one code cell,
        // rather than producing an empty notebook.
        if (markers.isEmpty()) return Notebook(listOf(codeCell(py)))

        val cells = ArrayList<Cell>()
        // Anything before the first marker line is an implicit code cell.
        val firstLine = markers[0].first
        if (firstLine > 0) {
            val preamble = lines.subList(0, firstLine).joinToString("\n").trimEnd('\n')
            if (preamble.isNotBlank()) cells.add(codeCell(preamble))
        }
        markers.forEachIndexed { idx, (lineIdx, kind) ->
            val start = lineIdx + 1
            // The last marker's body runs to the end of the input.
            val end = markers.getOrNull(idx + 1)?.first ?: lines.size
            // Trimming every trailing newline removes the blank separator line that toPercent
            // writes between cells. It also drops any trailing newlines of the cell text itself.
            val body = lines.subList(start, end).joinToString("\n").trimEnd('\n')
            cells.add(when (kind) {
                Kind.CODE -> codeCell(body)
                Kind.MARKDOWN -> Cell.Markdown(null, EMPTY_JSON_OBJECT, Source.AsString(uncommentBlock(body)), null)
                Kind.RAW -> Cell.Raw(null, EMPTY_JSON_OBJECT, Source.AsString(uncommentBlock(body)))
            })
        }
        return Notebook(cells)
    }

    private enum class Kind { CODE, MARKDOWN, RAW }

    private fun classify(line: String): Kind? {
        // Tolerate trailing whitespace; be strict about the marker prefix itself.
        val l = line.trimEnd()
        return when {
            // Markdown and raw are tested before code because both also start with "# %% " and
            // would otherwise be classified as code.
            l == MARKDOWN_MARKER || l.startsWith("$MARKDOWN_MARKER ") -> Kind.MARKDOWN
            l == RAW_MARKER || l.startsWith("$RAW_MARKER ") -> Kind.RAW
            l == CODE_MARKER || l.startsWith("$CODE_MARKER ") -> Kind.CODE
            else -> null
        }
    }

    private fun codeCell(text: String) =
        Cell.Code(null, EMPTY_JSON_OBJECT, Source.AsString(text), null, emptyList())

    /**
     * Empty lines become a bare "#" with no trailing space, which uncommentBlock maps back to "".
     * For example, "a\n\nb" becomes "# a\n#\n# b".
     */
    private fun commentBlock(text: String): String =
        text.split('\n').joinToString("\n") { if (it.isEmpty()) "#" else "# $it" }

    private fun uncommentBlock(text: String): String =
        text.split('\n').joinToString("\n") { line ->
            when {
                line == "#" -> ""
                line.startsWith("# ") -> line.substring(2)
                // A "#" not followed by a space loses only that one character, so "#x" reads back
                // as "x".
                line.startsWith("#") -> line.substring(1)
                else -> line
            }
        }
}
