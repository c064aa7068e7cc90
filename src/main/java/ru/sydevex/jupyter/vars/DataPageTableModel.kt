package ru.sydevex.jupyter.vars

import javax.swing.table.AbstractTableModel

/**
 * Модель строк/столбцов таблицы, привязанная к текущей [DataPage].
 * Ячейки только для чтения; за пределами страницы — пустая строка.
 *
 * @see DataPage
 */
class DataPageTableModel : AbstractTableModel() {
    private var page: DataPage = DataPage()

    /** Сменить видимую страницу, перестроить заголовки таблицы разом. */
    fun setPage(p: DataPage) {
        page = p
        // Structure, not just data, changes here: the column set may differ between pages, so
        // headers are rebuilt.
        fireTableStructureChanged()
    }

    override fun getRowCount(): Int = page.rows.size

    override fun getColumnCount(): Int = page.columns.size

    override fun getColumnName(column: Int): String = page.columns.getOrElse(column) { "" }

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

    /**
     * A row shorter than the columns shows empty cells instead of throwing.
     */
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any =
        page.rows.getOrNull(rowIndex)?.getOrNull(columnIndex) ?: ""
}
