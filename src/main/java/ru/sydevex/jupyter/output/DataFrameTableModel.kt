package ru.sydevex.jupyter.output

import javax.swing.table.AbstractTableModel

/**
 * Table model for the DataFrame viewer: the DataFrame index occupies the leading column(s),
 * followed by the data columns. Numeric columns are detected once per table so the renderer
 * can right-align them without re-classifying every cell.
 */
class DataFrameTableModel : AbstractTableModel() {

    private var data: ParsedTable = EMPTY
    private var indexLevels: Int = 0
    private var numericFlags: BooleanArray = BooleanArray(0)

    fun setTable(parsed: ParsedTable) {
        data = parsed
        indexLevels = parsed.indexHeaders.size
        // Classify once per table, scanning at most NUMERIC_SCAN_CAP rows per column.
        numericFlags = BooleanArray(columnCount) { computeNumeric(it) }
        // Structure change makes JTable rebuild its columns and reset widths, so callers resize
        // columns after this.
        fireTableStructureChanged()
    }

    override fun getRowCount(): Int = data.rowCount

    // Index levels first, then the data columns.
    override fun getColumnCount(): Int = indexLevels + data.columns.size

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

    // All cell values are formatted strings.
    override fun getColumnClass(columnIndex: Int): Class<*> = String::class.java

    override fun getColumnName(column: Int): String = when {
        column < indexLevels -> data.indexHeaders.getOrNull(column) ?: ""
        else -> data.columns.getOrNull(column - indexLevels) ?: ""
    }

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = when {
        // Short or ragged rows and missing index values read as "" instead of throwing.
        columnIndex < indexLevels -> data.indexValues.getOrNull(rowIndex)?.getOrNull(columnIndex) ?: ""
        else -> data.rows.getOrNull(rowIndex)?.getOrNull(columnIndex - indexLevels) ?: ""
    }

    fun isIndexColumn(column: Int): Boolean = column < indexLevels
    /**
     * A column outside the classified range counts as non-numeric.
     */
    fun isNumericColumn(column: Int): Boolean = numericFlags.getOrElse(column) { false }

    // Numeric = every non-empty cell (ignoring "…", NaN and None) up to NUMERIC_SCAN_CAP rows
    // parses as a number and at least one did; mixed columns fall back to left-aligned text.
    private fun computeNumeric(column: Int): Boolean {
        var sawNumber = false
        // Only the first 200 rows are scanned. A non-number further down does not change the
        // result.
        val n = minOf(rowCount, NUMERIC_SCAN_CAP)
        for (r in 0 until n) {
            val v = getValueAt(r, column) as? String ?: continue
            val t = v.trim()
            // Placeholders are skipped. A column made only of blanks, "…", NaN or None is
            // therefore not numeric.
            if (t.isEmpty() || t == "…" || t.equals("NaN", true) || t.equals("None", true)) continue
            if (NumberParsing.toDoubleOrNull(t) == null) return false
            sawNumber = true
        }
        return sawNumber
    }

    companion object {
        private const val NUMERIC_SCAN_CAP = 200
        private val EMPTY = ParsedTable(emptyList(), emptyList(), emptyList(), emptyList(), truncated = false)
    }
}
