package ru.sydevex.jupyter.output

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Comparator
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableRowSorter

/**
 * Styled, sortable viewer for a parsed DataFrame repr. Uses the editor font, auto-sized
 * columns, alignment by column kind (index/numeric/text) and a chevron in every header.
 */
class DataFrameOutputPanel : JPanel(BorderLayout()), Disposable {

    private val model = DataFrameTableModel()
    private val table = JBTable(model).apply {
        showGrid = true
        gridColor = DataFrameOutputPanel.gridColor()
        intercellSpacing = Dimension(1, 1)
        rowSelectionAllowed = true
        columnSelectionAllowed = true
        selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // Do not shrink wide DataFrames down to the viewport width.
        autoResizeMode = JTable.AUTO_RESIZE_OFF
        tableHeader.reorderingAllowed = false
        tableHeader.defaultRenderer = HeaderRenderer()
    }
    private val sorter = TableRowSorter(model)
    private val scrollPane = JBScrollPane(table)
    private val caption = JBLabel().apply {
        border = JBUI.Borders.empty(2, 8, 4, 8)
        font = JBUI.Fonts.smallFont()
        foreground = JBColor(Color(0x8A8D96), Color(0x9DA0A8))
    }
    private val openViewerLink: ActionLink = ActionLink("Open in Data Viewer") {
        onOpenInViewer?.invoke()
    }.apply {
        border = JBUI.Borders.empty(2, 8, 4, 8)
        isVisible = false
    }

    /** Original HTML passed to [setData]. */
    var currentHtml: String = ""
        private set

    /**
     * Invoked on double-click and by the "Open in Data Viewer" link; the link is shown only
     * while this is set.
     */
    var onOpenInViewer: (() -> Unit)? = null
        set(value) {
            field = value
            openViewerLink.isVisible = value != null
        }

    init {
        table.rowSorter = sorter
        table.setDefaultRenderer(Any::class.java, DataFrameCellRenderer(model))
        styleTable()

        val header = JPanel(BorderLayout())
        header.add(caption, BorderLayout.WEST)
        header.add(openViewerLink, BorderLayout.EAST)
        add(header, BorderLayout.NORTH)
        add(scrollPane, BorderLayout.CENTER)

        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount == 2) onOpenInViewer?.invoke()
            }
        })

        // The connection is bound to this panel as a Disposable. After a LAF change it re-applies
        // the editor font and background, which the LAF update would otherwise replace.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LafManagerListener.TOPIC, LafManagerListener {
                styleTable()
                revalidate(); repaint()
            })
    }

    fun setData(html: String, parsed: ParsedTable) {
        currentHtml = html
        model.setTable(parsed)
        styleTable()
        // Must follow model.setTable, so the numeric flags and column count already describe the
        // new table.
        installSorters(parsed)
        sizeColumns(parsed)
        caption.text = buildCaption(parsed)
        // Set after styleTable and model.setTable, because computeHeight reads the new row height
        // and row count. The current width is kept.
        preferredSize = Dimension(preferredSize.width, computeHeight())
        revalidate()
    }

    // ---- styling ----------------------------------------------------------------------

    private fun styleTable() {
        val mono = monoFont()
        table.font = mono
        // The row height is the font's line height plus 7 scaled pixels. It is recomputed on every
        // restyle, so font changes resize the rows.
        table.rowHeight = table.getFontMetrics(mono).height + JBUI.scale(7)
        table.tableHeader.font = mono
        val bg = editorBg()
        table.background = bg
        scrollPane.background = bg
        scrollPane.viewport.background = bg
    }

    /**
     * Picks a comparator per column by its detected type: numeric columns compare as doubles,
     * all others as plain strings.
     */
    private fun installSorters(parsed: ParsedTable) {
        val numericCmp = Comparator<Any?> { a, b ->
            val da = NumberParsing.toDoubleOrNull(a as? String) ?: Double.NaN
            val db = NumberParsing.toDoubleOrNull(b as? String) ?: Double.NaN
            da.compareTo(db)
        }
        val textCmp = Comparator<Any?> { a, b ->
            val sa = (a as? String) ?: ""
            val sb = (b as? String) ?: ""
            // Plain String.compareTo is case-sensitive and compares character by character.
            // Uppercase sorts before lowercase, and "10" sorts before "9".
            sa.compareTo(sb)
        }
        val colCount = model.getColumnCount()
        for (col in 0 until colCount) {
            val cmp: Comparator<*> = if (model.isNumericColumn(col)) numericCmp else textCmp
            sorter.setComparator(col, cmp)
        }
    }

    /**
     * Size each column from its header and a bounded sample of at most [SAMPLE_ROWS] rows,
     * not the whole table.
     */
    private fun sizeColumns(parsed: ParsedTable) {
        val fm = table.getFontMetrics(table.font)
        val hfm = table.tableHeader.getFontMetrics(table.tableHeader.font)
        // At most 50 rows are measured, so very long tables size their columns quickly.
        val sampleRows = minOf(model.rowCount, SAMPLE_ROWS)
        for (col in 0 until model.columnCount) {
            val title = model.getColumnName(col)
            // Multi-level headers join their tiers with " / "; the widest tier sets the width,
            // plus room for the type tag on data columns.
            var width = title.split(" / ").maxOf { hfm.stringWidth(it) } +
                (if (model.isIndexColumn(col)) 0 else hfm.stringWidth("123 ")) + HEADER_PAD
            for (r in 0 until sampleRows) {
                val s = model.getValueAt(r, col) as? String ?: ""
                // Rows are sampled in model order, not sorted view order. Text wider than the
                // clamped width is cut off by the label.
                width = maxOf(width, fm.stringWidth(s) + CELL_PAD)
            }
            table.columnModel.getColumn(col).preferredWidth =
                width.coerceIn(MIN_COL_WIDTH, MAX_COL_WIDTH)
        }
    }

    // ---- layout ----------------------------------------------------------------------

    private fun buildCaption(parsed: ParsedTable): String {
        // "1 row" is singular; every other count, including 0, uses "rows".
        val rows = if (parsed.rowCount == 1) "1 row" else "${parsed.rowCount} rows"
        val cols = "${parsed.columns.size} cols"
        val trunc = if (parsed.truncated) "  ·  truncated by pandas" else ""
        return "$rows × $cols$trunc"
    }

    /**
     * Grow with row count up to a max height — beyond that the inner [JBScrollPane] takes over with its
     * own scrollbars.
     */
    private fun computeHeight(): Int {
        val header = table.tableHeader.preferredSize.height
        val rows = table.rowHeight * model.rowCount
        val capAdd = caption.preferredSize.height
        // Example: header 25 + 30 rows × 22 + caption 18 + 22 slack = 725, clamped to 400. An
        // empty table still gets header, caption and slack, and never less than 48.
        return (header + rows + capAdd + ROW_SLACK).coerceIn(MIN_HEIGHT, MAX_HEIGHT)
    }

    /**
     * There is nothing to release here besides the message bus connection, which is tied to this
     * Disposable.
     */
    override fun dispose() {
        // The LAF listener's message bus connection is tied to this Disposable and is removed with it.
    }

    /**
     * Index and numeric columns are right-aligned, text columns left-aligned; index cells use
     * a bold variant of the table font. The view column is converted to the model column.
     */
    private inner class DataFrameCellRenderer(private val m: DataFrameTableModel) :
        DefaultTableCellRenderer() {
        private val cellBorder = JBUI.Borders.empty(1, 8)

        // Bold variant of the table font, re-derived only when the base font changes.
        private var baseFont: Font? = null
        private var boldFont: Font? = null
        private fun boldFor(base: Font): Font {
            // This caches one base font. A new bold font is derived only when the table font no
            // longer equals the cached one, for example after a LAF change.
            if (baseFont != base) { baseFont = base; boldFont = base.deriveFont(Font.BOLD) }
            return boldFont!!
        }

        init {
            // Cell text such as "<b>x</b>" is shown literally instead of being rendered as HTML.
            putClientProperty(HTML_DISABLE, true)
        }

        override fun getTableCellRendererComponent(
            t: JTable, value: Any?, selected: Boolean, focus: Boolean, row: Int, column: Int,
        ): Component {
            super.getTableCellRendererComponent(t, value, selected, focus, row, column)
            // Column flags are keyed by model index. The model index is used even though header
            // reordering is off.
            val modelCol = t.convertColumnIndexToModel(column)
            val isIndex = m.isIndexColumn(modelCol)
            val isNum = m.isNumericColumn(modelCol)
            horizontalAlignment = when {
                isIndex || isNum -> SwingConstants.RIGHT
                else -> SwingConstants.LEFT
            }
            font = if (isIndex) boldFor(t.font) else t.font
            // Selected cells keep the selection colour set by the super call. All other cells use
            // the editor background.
            if (!selected) background = editorBg()
            border = cellBorder
            return this
        }
    }

    /**
     * Header renderer: shows the column name with its type tag and paints an up/down chevron
     * at the right edge of every column header.
     */
    private inner class HeaderRenderer : DefaultTableCellRenderer() {
        /**
         * JBColor resolves its light or dark value when used, so values captured here still follow
         * a theme switch.
         */
        private val headerBg = headerBg()
        private val chevron = chevronColor()
        private val headerBorder = JBUI.Borders.compound(
            JBUI.Borders.customLine(gridColor(), 0, 0, 1, 1),
            JBUI.Borders.empty(3, 8, 3, 16),
        )

        init {
            horizontalAlignment = SwingConstants.LEFT
            verticalAlignment = SwingConstants.CENTER
        }

        override fun getTableCellRendererComponent(
            t: JTable, value: Any?, selected: Boolean, focus: Boolean, row: Int, column: Int,
        ): Component {
            val modelCol = t.convertColumnIndexToModel(column)
            val name = value?.toString() ?: ""
            // Index columns get no type tag; data columns are tagged "123" or "abc" by detected type.
            // HTML stays disabled for the super call; the built header decides afterwards.
            val html = DataFrameHeaderText.build(
                name = name,
                typeTag = when {
                    model.isIndexColumn(modelCol) -> null
                    model.isNumericColumn(modelCol) -> "123"
                    else -> "abc"
                },
            )
            // HTML stays off during the super call, so a column name containing markup is not
            // parsed when super sets the text. The builder's own html.disable choice is applied
            // only afterwards, together with the text it built.
            putClientProperty(HTML_DISABLE, true)
            super.getTableCellRendererComponent(t, value, selected, focus, row, column)
            putClientProperty(HTML_DISABLE, html.htmlDisabled)
            text = html.text
            font = t.tableHeader.font
            isOpaque = true
            background = headerBg
            foreground = t.foreground
            border = headerBorder
            return this
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            // The copy keeps the colour change from leaking into the shared Graphics. It is
            // disposed even if painting throws.
            val g2 = g.create()
            try {
                g2.color = chevron
                // The chevron is centred 9px from the right edge, inside the header's 16px right
                // inset. Each triangle is 6px wide and 4px tall. The two triangles are 4px apart,
                // so the apexes sit at cy − 6 and cy + 6.
                val cx = width - JBUI.scale(9)
                val cy = height / 2
                val arm = JBUI.scale(3)
                val h = JBUI.scale(4)
                val gap = JBUI.scale(2)
                g2.fillPolygon(
                    intArrayOf(cx - arm, cx + arm, cx),
                    intArrayOf(cy - gap, cy - gap, cy - gap - h),
                    3,
                )
                g2.fillPolygon(
                    intArrayOf(cx - arm, cx + arm, cx),
                    intArrayOf(cy + gap, cy + gap, cy + gap + h),
                    3,
                )
            } finally { g2.dispose() }
        }
    }

    companion object {
        private const val SAMPLE_ROWS = 50
        private const val HEADER_PAD = 32
        private const val CELL_PAD = 18
        private const val MIN_COL_WIDTH = 44
        private const val MAX_COL_WIDTH = 360
        private const val MIN_HEIGHT = 48
        private const val MAX_HEIGHT = 400
        private const val ROW_SLACK = 22

        // Client property that stops Swing labels from rendering their text as HTML.
        private const val HTML_DISABLE = "html.disable"

        private fun monoFont(): Font = EditorColorsManager.getInstance().globalScheme.getFont(EditorFontType.PLAIN)
        private fun editorBg(): Color = EditorColorsManager.getInstance().globalScheme.defaultBackground

        private fun gridColor(): JBColor = JBColor(Color(0xD3D5DB), Color(0x4B4D50))

        private fun headerBg(): JBColor = JBColor(Color(0xECEDF0), Color(0x3C3F41))

        private fun chevronColor(): JBColor = JBColor(Color(0x9AA0A6), Color(0x868A91))
    }
}
