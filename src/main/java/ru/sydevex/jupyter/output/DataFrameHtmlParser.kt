package ru.sydevex.jupyter.output

import javax.swing.text.MutableAttributeSet
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.parser.ParserDelegator

/**
 * Parses the HTML produced by `DataFrame._repr_html_()` into a neutral [ParsedTable].
 *
 * Uses `javax.swing.text.html.parser.ParserDelegator` purely as a tokenizer. Row/span
 * structure is rebuilt by hand.
 *
 * The parser is deliberately tolerant: anything it doesn't recognize (styles, ids, extra
 * classes, anchors inside cells) is ignored, and any structural surprise returns null so the
 * caller can fall back to rendering the raw HTML — it never throws.
 */
object DataFrameHtmlParser {
    /** A DataFrame cell as it appears in the source markup, before span expansion. */
    data class RawCell(val text: String, val isHeader: Boolean, val colspan: Int, val rowspan: Int)

    /** A logical cell after span expansion — one entry per grid column it occupies. */
    private data class Cell(val text: String, val isHeader: Boolean)

    /**
     * Markup containing an id that starts with "T_" is rejected even when it carries the dataframe
     * class, so it falls back to raw HTML.
     */
    fun isDataFrameHtml(html: String): Boolean =
        html.contains("class=\"dataframe\"") && !html.contains("id=\"T_")

    fun parse(html: String): ParsedTable? {
        if (!isDataFrameHtml(html)) return null
        /**
         * Tokenizer exceptions become null, which keeps the never-throws contract.
         */
        val raw = runCatching { collectRows(html) }.getOrNull() ?: return null
        // The body starts at the first row holding any non-header cell.
        val bodyStart = raw.indexOfFirst { row -> row.any { !it.isHeader } }
        /**
         * -1 means no row holds a non-header cell, and 0 means there are no header rows; neither
         * case can be split into head and body.
         */
        if (bodyStart <= 0) return null
        val headRaw = raw.subList(0, bodyStart)
        val bodyRaw = raw.subList(bodyStart, raw.size)
        /**
         * expand is called separately for head and body, each starting with an empty pending map,
         * so a rowspan crossing from head into body is not carried down.
         */
        return runCatching { interpret(expand(headRaw), expand(bodyRaw)) }.getOrNull()
    }

    /** Pass 1: walk the token stream, collecting `<tr>`/`<th>`/`<td>` into raw rows. */
    private fun collectRows(html: String): List<List<RawCell>>? {
        val rows = mutableListOf<MutableList<RawCell>>()
        var found = false
        val cb = object : HTMLEditorKit.ParserCallback() {
            private var inTargetTable = false
            private var sawTable = false
            private var inStyleOrScript = false
            private var currentRow: MutableList<RawCell>? = null
            private var cellText: StringBuilder? = null
            private var cellIsHeader = false
            private var cellColspan = 1
            private var cellRowspan = 1

            override fun handleStartTag(tag: HTML.Tag, attributes: MutableAttributeSet, pos: Int) {
                when (tag) {
                    HTML.Tag.TABLE -> {
                        // Only the first table in the document is considered; if it lacks the
                        // dataframe class, found stays false and parse returns null.
                        if (!sawTable) {
                            sawTable = true
                            val cls = attributes.getAttribute(HTML.Attribute.CLASS)?.toString().orEmpty()
                            if (cls.split(' ').contains("dataframe")) {
                                inTargetTable = true
                                found = true
                            }
                        }
                    }
                    HTML.Tag.STYLE, HTML.Tag.SCRIPT -> inStyleOrScript = true
                    HTML.Tag.TR -> if (inTargetTable) currentRow = mutableListOf()
                    // Cells that appear outside a tr are ignored.
                    HTML.Tag.TH, HTML.Tag.TD -> if (inTargetTable && currentRow != null) {
                        cellText = StringBuilder()
                        cellIsHeader = tag == HTML.Tag.TH
                        // A non-numeric span falls back to 1, and finishCell clamps zero or
                        // negative values up to 1.
                        cellColspan = attributes.getAttribute(HTML.Attribute.COLSPAN)?.toString()?.toIntOrNull() ?: 1
                        cellRowspan = attributes.getAttribute(HTML.Attribute.ROWSPAN)?.toString()?.toIntOrNull() ?: 1
                    }
                    else -> Unit
                }
            }

            override fun handleEndTag(tag: HTML.Tag, pos: Int) {
                when (tag) {
                    HTML.Tag.STYLE, HTML.Tag.SCRIPT -> inStyleOrScript = false
                    HTML.Tag.TH, HTML.Tag.TD -> finishCell()
                    HTML.Tag.TR -> finishRow()
                    // sawTable stays set after this, so no later table is collected. A nested
                    // table's end tag also ends collection.
                    HTML.Tag.TABLE -> if (inTargetTable) inTargetTable = false
                    else -> Unit
                }
            }

            override fun handleText(data: CharArray, pos: Int) {
                // Text inside style/script elements is skipped.
                if (inTargetTable && !inStyleOrScript) cellText?.append(data)
            }

            private fun finishCell() {
                // An end tag with no open cell is ignored.
                val buf = cellText ?: return
                currentRow?.add(
                    RawCell(
                        normalize(buf.toString()),
                        cellIsHeader,
                        cellColspan.coerceIn(1, MAX_COLSPAN),
                        cellRowspan.coerceIn(1, MAX_ROWSPAN),
                    ),
                )
                cellText = null
            }

            private fun finishRow() {
                val row = currentRow ?: return
                currentRow = null
                // Empty rows are dropped so they cannot shift the head/body split or the grid.
                if (row.isNotEmpty()) rows.add(row)
            }
        }
        ParserDelegator().parse(html.reader(), cb, true)
        return if (found) rows else null
    }

    /** Pass 2: rebuild a rectangular grid, honoring colspan (repeat) and rowspan (carry down). */
    private fun expand(rawRows: List<List<RawCell>>): List<List<Cell>> {
        val out = mutableListOf<List<Cell>>()
        // column index -> (rows still to fill after the current one, cell to repeat)
        val pending = mutableMapOf<Int, Pair<Int, Cell>>()
        for (rawRow in rawRows) {
            val row = mutableListOf<Cell>()
            var src = 0
            var col = 0
            // Keep going while a rowspan is still pending at or right of col, so carried cells
            // after the row's last source cell are filled in. Example: row 1 = [A rowspan=2, B]
            // and row 2 = [C] give row 2 = [A, C].
            while (src < rawRow.size || pending.keys.any { it >= col }) {
                val carried = pending[col]
                if (carried != null) {
                    row.add(carried.second)
                    if (carried.first - 1 > 0) pending[col] = carried.first - 1 to carried.second
                    else pending.remove(col)
                    col++
                } else if (src < rawRow.size) {
                    val rc = rawRow[src++]
                    val cell = Cell(rc.text, rc.isHeader)
                    repeat(rc.colspan) {
                        row.add(cell)
                        // Each repeated column gets its own pending entry, so a cell spanning 2x2
                        // fills all four slots.
                        if (rc.rowspan > 1) pending[col] = rc.rowspan - 1 to cell
                        col++
                    }
                } else break
            }
            out.add(row)
        }
        return out
    }

    /** Collapse whitespace/newlines and map a `...` or `…` elision to a single ellipsis. */
    fun normalize(raw: String): String {
        // For example, " 1\n  2 " becomes "1 2".
        val t = raw.replace('\n', ' ').replace('\r', ' ').trim().replace(Regex("\\s+"), " ")
        return if (t == "..." || t == "…") ELLIPSIS else t
    }

    private fun interpret(head: List<List<Cell>>, body: List<List<Cell>>): ParsedTable? {
        if (head.isEmpty() || body.isEmpty()) return null
        // Index levels = leading cells that are <th> in a body row (pandas marks them that way).
        val indexLevels = body.first().takeWhile { it.isHeader }.size
        val headerRow = head.last()
        // The last header row is the one aligned with the data columns. Every body row must match
        // its width.
        val dataColCount = headerRow.size - indexLevels
        if (dataColCount <= 0) return null

        val columnHeaders = flattenColumns(head, indexLevels, dataColCount)
        val indexHeaders = headerRow.take(indexLevels).map { it.text }
        val indexRows = mutableListOf<List<String>>()
        val rows = mutableListOf<List<String>>()
        var truncated = columnHeaders.any { it == ELLIPSIS }
        for (r in body) {
            // A malformed grid (ragged rows) means the span reconstruction drifted; bail to raw HTML
            // rather than render a misaligned table.
            if (r.size != headerRow.size) return null
            val idx = r.take(indexLevels).map { it.text }
            val data = r.drop(indexLevels).map { it.text }
            if (idx.any { it == ELLIPSIS } || data.any { it == ELLIPSIS }) truncated = true
            indexRows.add(idx)
            rows.add(data)
        }
        return ParsedTable(indexHeaders, columnHeaders, indexRows, rows, truncated)
    }

    /**
     * Join each data column's header cells vertically when there are several header rows:
     * one header row gives the header as-is; several rows are joined with " / ", skipping
     * blank cells.
     */
    private fun flattenColumns(head: List<List<Cell>>, indexLevels: Int, dataColCount: Int): List<String> {
        // With a single header row, blank header text is kept as-is rather than skipped.
        if (head.size == 1) {
            val row = head[0]
            return List(dataColCount) { row.getOrNull(indexLevels + it)?.text.orEmpty() }
        }
        return List(dataColCount) { c ->
            val parts = mutableListOf<String>()
            for (hr in head) {
                val t = hr.getOrNull(indexLevels + c)?.text?.takeIf { it.isNotBlank() } ?: continue
                // Adjacent duplicates from a colspan above collapse. For example, a top row "A"
                // spanning two columns over "x" and "y" gives "A / x" and "A / y".
                if (parts.lastOrNull() != t) parts.add(t) // skip a repeat of the level above
            }
            parts.joinToString(" / ")
        }
    }

    private const val ELLIPSIS = "…"

    // Span limits defined by the HTML table model; browsers clamp larger values to these.
    private const val MAX_COLSPAN = 1000
    private const val MAX_ROWSPAN = 65534
}
