package ru.sydevex.jupyter.vars

import javax.swing.table.DefaultTableCellRenderer

/** Renderer that paints cell values verbatim — `<` `>` show as text instead of
 * being parsed as HTML by JLabel. */
class HtmlSafeTableCellRenderer : DefaultTableCellRenderer() {
    init {
        // Values starting with <html> are painted as plain text.
        putClientProperty("html.disable", true)
    }
}
