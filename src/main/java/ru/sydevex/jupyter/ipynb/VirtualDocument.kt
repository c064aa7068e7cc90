package ru.sydevex.jupyter.ipynb

/**
 * Operates on the **virtual document** — a flat text representation of the
 * notebook that the editor works against.
 *
 * Format:
 *   - Each cell starts with a marker line `#%%`, `#%% md`, or `#%% raw`.
 *   - Cell content follows on subsequent lines, verbatim.
 *   - Only explicit marker lines are treated as cell boundaries, not blank
 *     lines.
 *   - Non-blank leading content before the first marker is prepended to the
 *     first parsed cell (so files that don't start with a marker still work).
 */
object VirtualDocument {

    const val MARKER_CODE = "#%%"
    const val MARKER_MARKDOWN = "#%% md"
    const val MARKER_RAW = "#%% raw"

    /** Render [notebook] into flat text. Cell outputs are not rendered. */
    fun materialize(notebook: Notebook): String {
        // An empty notebook yields "", and derive turns "" into a single empty code cell, so zero
        // cells do not survive this round trip.
        if (notebook.cells.isEmpty()) return ""
        val sb = StringBuilder()
        for ((i, cell) in notebook.cells.withIndex()) {
            sb.append(markerFor(cell)).append('\n')
            val src = cell.source.text
            sb.append(src)
            // No newline is added after the last cell, so its source ends the document exactly as
            // stored.
            val isLast = i == notebook.cells.size - 1
            // Make sure the next marker starts on its own line; a source that
            // already ends with '\n' needs nothing extra.
            if (src.isEmpty()) {
                // This gives "#%%\n\n#%%", which splitCells parses back to an empty source for
                // this cell.
                if (!isLast) sb.append('\n')
                continue
            }
            // The '\n' written here is read back as the line break before the next marker, so a
            // middle cell "a" comes back as "a". A middle cell "a\n" also comes back as "a", and
            // sourceFor accounts for that.
            if (!isLast && !src.endsWith('\n')) {
                sb.append('\n')
            }
        }
        return sb.toString()
    }

    /** True if any cell's source has a line that is exactly `#%%`, `#%% md` or `#%% raw`. */
    fun hasMarkerCollision(notebook: Notebook): Boolean =
        notebook.cells.any { cell -> sourceHasMarkerLine(cell.source.text) }

    /**
     * A source line equal to a marker would be read back by splitCells as a cell boundary,
     * splitting one cell into two.
     */
    private fun sourceHasMarkerLine(text: String): Boolean {
        for (line in text.split('\n')) {
            if (line == MARKER_CODE || line == MARKER_MARKDOWN || line == MARKER_RAW) return true
        }
        return false
    }

    /**
     * Parse [documentText] and apply the result on top of [originalNotebook]:
     * the new cell sources, paired by index with the original cells so that
     * outputs, ids, execution counts etc. are preserved.
     *
     * If the document contains more cells than the original, the trailing
     * cells are appended as fresh blank-output cells of the same kind as
     * what the marker indicates.
     *
     * If the document contains fewer cells than the original, the trailing
     * original cells are dropped.
     */
    fun derive(documentText: String, originalNotebook: Notebook): Notebook {
        val parsed = splitCells(documentText)
        // This branch is reached both for "" and for text with no marker line. The whole text
        // becomes one code cell rather than none.
        if (parsed.cells.isEmpty()) {
            // Document is empty / has no markers. Collapse the notebook to a
            // single code cell holding the whole text, preserving as much of
            // the first cell's identity/metadata as possible.
            val orig = originalNotebook.cells.firstOrNull()
            val newCell: Cell = Cell.Code(
                id = orig?.id,
                metadata = orig?.metadata ?: EMPTY_JSON_OBJECT,
                source = sourceFor(documentText, orig),
                outputs = (orig as? Cell.Code)?.outputs ?: emptyList(),
                executionCount = (orig as? Cell.Code)?.executionCount
            )
            return originalNotebook.copy(cells = listOf(newCell))
        }

        // Cells are paired only by index, so inserting or deleting a cell in the document shifts
        // ids, metadata and outputs onto its neighbours. Id and metadata are kept even when the
        // kind changes; outputs and attachments are kept only when the original has the same kind.
        val newCells = parsed.cells.mapIndexed { i, parsedCell ->
            val orig = originalNotebook.cells.getOrNull(i)
            buildCell(parsedCell, orig)
        }.toMutableList()

        // If the document had a non-blank leader (text before any marker),
        // prepend it to the first parsed cell's source.
        if (parsed.leading != null && parsed.leading.isNotBlank()) {
            // Index 0 exists because this point is reached only with at least one parsed cell.
            val first = newCells[0]
            // The first cell's source becomes AsString here even when the original was AsLines.
            newCells[0] = withSource(first, Source.AsString(parsed.leading + "\n" + first.source.text))
        }

        return originalNotebook.copy(cells = newCells)
    }

    // ----- Parsing --------------------------------------------------------

    private data class ParsedCell(
        val kind: Kind,
        val source: Source
    )

    private enum class Kind { CODE, MARKDOWN, RAW }

    private data class SplitResult(
        val leading: String?,
        val cells: List<ParsedCell>
    )

    private fun splitCells(text: String): SplitResult {
        data class Marker(val index: Int, val kind: Kind)

        if (text.isEmpty()) return SplitResult(null, emptyList())
        /**
         * Text ending in '\n' leaves a final "" element, so the last cell keeps its trailing
         * newline. For example, "#%%\na\n" gives lines ["#%%", "a", ""] and source "a\n".
         */
        val lines = text.split('\n')
        val markers = mutableListOf<Marker>()
        for ((idx, line) in lines.withIndex()) {
            when (line) {
                MARKER_CODE -> markers.add(Marker(idx, Kind.CODE))
                MARKER_MARKDOWN -> markers.add(Marker(idx, Kind.MARKDOWN))
                MARKER_RAW -> markers.add(Marker(idx, Kind.RAW))
            }
        }
        if (markers.isEmpty()) {
            return SplitResult(null, emptyList())
        }

        val firstMarkerIdx = markers.first().index
        /**
         * A marker on line 0 gives null rather than "", so derive skips the prepend.
         */
        val leading = if (firstMarkerIdx > 0) {
            lines.subList(0, firstMarkerIdx).joinToString("\n")
        } else null

        val cells = markers.mapIndexed { i, marker ->
            val srcStart = marker.index + 1
            // The source runs up to, but not including, the next marker line. The last cell runs
            // to the end of the text.
            val srcEnd = markers.getOrNull(i + 1)?.index ?: lines.size
            val sourceText = lines.subList(srcStart, srcEnd).joinToString("\n")
            ParsedCell(marker.kind, Source.AsString(sourceText))
        }
        return SplitResult(leading, cells)
    }

    private fun buildCell(parsed: ParsedCell, original: Cell?): Cell {
        val id = original?.id
        val metadata = original?.metadata ?: EMPTY_JSON_OBJECT
        val source = sourceFor(parsed.source.text, original)
        return when (parsed.kind) {
            Kind.CODE -> Cell.Code(
                id = id,
                metadata = metadata,
                source = source,
                outputs = (original as? Cell.Code)?.outputs ?: emptyList(),
                executionCount = (original as? Cell.Code)?.executionCount
            )
            Kind.MARKDOWN -> Cell.Markdown(
                id = id,
                metadata = metadata,
                source = source,
                attachments = (original as? Cell.Markdown)?.attachments
            )
            Kind.RAW -> Cell.Raw(
                id = id,
                metadata = metadata,
                source = source,
                attachments = (original as? Cell.Raw)?.attachments
            )
        }
    }

    /**
     * Preserve the source's existing form (AsString vs AsLines) when the
     * text is unchanged; otherwise build a new source in the same form as
     * the original (AsString when there is no original).
     *
     * Cell sources can be saved either as a single JSON string or as a JSON
     * array of lines. If the user didn't touch the cell content, we keep the
     * original encoding so the saved diff stays minimal.
     */
    private fun sourceFor(parsedText: String, original: Cell?): Source {
        val origSrc = original?.source
        // If the original source already matches the parsed text (modulo
        // trailing-newline interpretation), return it unchanged to keep
        // the AsString-vs-AsLines encoding stable in the saved file.
        if (origSrc != null && (origSrc.text == parsedText || origSrc.text == parsedText + "\n")) {
            // A middle cell "a\n" parses back as "a", so the second comparison returns the
            // original source unchanged.
            return origSrc
        }
        // An AsLines original gets AsLines again, so "a\nb" becomes ["a\n", "b"].
        return if (origSrc is Source.AsLines) {
            // Split into lines, keeping each line's trailing `\n`.
            Source.AsLines(splitKeepEnds(parsedText))
        } else {
            Source.AsString(parsedText)
        }
    }

    /**
     * Split [s] into lines, keeping the trailing `\n` on each line that has
     * one, and NOT adding one to the final line.
     *
     *   splitKeepEnds("a\nb\nc")   → ["a\n", "b\n", "c"]
     *   splitKeepEnds("a\nb\nc\n") → ["a\n", "b\n", "c\n"]
     *   splitKeepEnds("")          → []
     */
    private fun splitKeepEnds(s: String): List<String> {
        if (s.isEmpty()) return emptyList()
        val parts = mutableListOf<String>()
        var start = 0
        for (i in s.indices) {
            if (s[i] == '\n') {
                parts.add(s.substring(start, i + 1))
                start = i + 1
            }
        }
        // Only text after the final '\n' forms an extra element, so no empty last element is
        // produced.
        if (start < s.length) parts.add(s.substring(start))
        return parts
    }

    private fun withSource(cell: Cell, source: Source): Cell = when (cell) {
        is Cell.Code -> cell.copy(source = source)
        is Cell.Markdown -> cell.copy(source = source)
        is Cell.Raw -> cell.copy(source = source)
    }

    private fun markerFor(cell: Cell): String = when (cell) {
        is Cell.Code -> MARKER_CODE
        is Cell.Markdown -> MARKER_MARKDOWN
        is Cell.Raw -> MARKER_RAW
    }
}
