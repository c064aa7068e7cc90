/*
 * Holds the last fetched list of kernel variables as four read-only String columns; setVariables
 * replaces the whole list and tells the table to redraw every row.
 */
package ru.sydevex.jupyter.vars

import javax.swing.table.AbstractTableModel

/**
 * Read-only [AbstractTableModel] for [VariablesPanel], showing what
 * [VariableFetcher] last found. Every cell is a plain `String`.
 */
class VariablesTableModel : AbstractTableModel() {

    /**
     * These indices follow the order of COLUMNS, whose length also sets the column count.
     */
    companion object {
        const val COL_NAME = 0
        const val COL_TYPE = 1
        const val COL_SIZE = 2
        const val COL_VALUE = 3

        val COLUMNS = arrayOf("Name", "Type", "Size", "Value")
    }

    private var rows: List<KernelVariable> = emptyList()

    fun setVariables(vars: List<KernelVariable>) {
        rows = vars
        fireTableDataChanged()
    }

    /**
     * Returns null for a row outside the list, for example row 3 when there are three rows.
     */
    fun variableAt(row: Int): KernelVariable? = rows.getOrNull(row)

    override fun getRowCount(): Int = rows.size
    override fun getColumnCount(): Int = COLUMNS.size
    override fun getColumnName(column: Int): String = COLUMNS[column]
    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
        val v = rows[rowIndex]
        return when (columnIndex) {
            COL_NAME -> v.name
            COL_TYPE -> v.type
            // The script sends a null size for values with neither shape nor length, and that
            // shows as an empty cell.
            COL_SIZE -> v.size ?: ""
            COL_VALUE -> v.preview
            else -> ""
        }
    }
}
