/*
 * Shows a tabular kernel variable one page at a time in a dialog, with sorting and a text filter
 * applied only to the rows already fetched. Construction sets up the table and sorter, lets
 * DialogWrapper build the panel, then requests the first page. Each page is fetched by
 * DataPageFetcher on a pooled thread, and the result is handed back to the UI thread. There it
 * updates the offset and total, the table model, the filter, the Prev/Next buttons and the status
 * line. The button handlers compute their target offset from whatever offset and total the last
 * loaded page left behind.
 */
package ru.sydevex.jupyter.vars

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.regex.Pattern

import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.RowFilter
import javax.swing.table.TableRowSorter
import javax.swing.event.DocumentEvent

import ru.sydevex.jupyter.kernel.NotebookKernelSession

/**
 * Paged, sortable, filterable grid over a tabular kernel variable. Pages are
 * fetched off the UI thread; sort/filter are client-side on the fetched page.
 */
class DataViewerDialog(
    project: Project,
    private val session: NotebookKernelSession,
    private val varName: String,
    private val pageSize: Int = DataPageFetcher.PAGE_SIZE,
) : DialogWrapper(project, false) {

    private val model = DataPageTableModel()
    private val table = JBTable(model)
    private val sorter = TableRowSorter(model)
    private val filterField = JBTextField(20)
    private val status = JBLabel()
    private val prevButton = JButton("◀ Prev")
    private val nextButton = JButton("Next ▶")

    /**
     * Written only inside the invokeLater callback, from the returned page, so the Prev/Next
     * handlers always work from the last page that loaded.
     */
    private var offset = 0
    private var total = 0

    init {
        title = "Data Viewer — $varName"
        isModal = false
        table.rowSorter = sorter
        table.setShowGrid(true)
        table.setDefaultRenderer(Any::class.java, HtmlSafeTableCellRenderer())
        // Builds the content through createCenterPanel, so the listeners are attached before the
        // first fetch starts.
        init()
        loadPage(0)
    }

    override fun createCenterPanel(): JComponent {
        val root = JPanel(BorderLayout())
        root.preferredSize = Dimension(720, 460)

        val top = JPanel(FlowLayout(FlowLayout.LEFT))
        top.add(JBLabel("Filter:"))
        top.add(filterField)
        filterField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) = applyFilter()
        })
        root.add(top, BorderLayout.NORTH)
        root.add(JBScrollPane(table), BorderLayout.CENTER)

        val bottom = JPanel(FlowLayout(FlowLayout.LEFT))
        prevButton.addActionListener { loadPage(Pagination.prevOffset(offset, pageSize)) }
        // When there is no further page, nextOffset returns the same offset and the current page
        // is reloaded; with pageSize 50, total 120 and offset 100, 150 < 120 is false, so the
        // offset stays 100.
        nextButton.addActionListener { loadPage(Pagination.nextOffset(offset, pageSize, total)) }
        bottom.add(prevButton)
        bottom.add(nextButton)
        bottom.add(status)
        bottom.border = JBUI.Borders.emptyTop(4)
        root.add(bottom, BorderLayout.SOUTH)
        return root
    }

    /**
     * Leaves OK as the only button, with no Cancel.
     */
    override fun createActions() = arrayOf(okAction)

    private fun applyFilter() {
        val text = filterField.text
        // Pattern.quote turns the typed text into a literal and (?i) makes it case-insensitive, so
        // "a.b" matches only "a.b" in any column; blank text removes the filter.
        sorter.rowFilter =
            if (text.isNullOrBlank()) null else RowFilter.regexFilter("(?i)" + Pattern.quote(text))
    }

    private fun loadPage(newOffset: Int) {
        ApplicationManager.getApplication().executeOnPooledThread {
            val page = DataPageFetcher.fetchPage(session, varName, newOffset, pageSize)
            ApplicationManager.getApplication().invokeLater {
                // On failure the previous rows, offset and total stay as they were; only the
                // status changes.
                if (page == null) {
                    status.text = "Could not read '$varName' (no live kernel or not tabular)."
                    return@invokeLater
                }
                offset = page.offset
                total = page.totalRows
                model.setPage(page)
                // Applies the text already in the field to the newly loaded rows.
                applyFilter()
                updateControls(page.rows.size)
            }
        }
    }

    private fun updateControls(rowsOnPage: Int) {
        prevButton.isEnabled = Pagination.hasPrev(offset)
        nextButton.isEnabled = Pagination.hasNext(offset, pageSize, total)
        // The status shows 1-based row numbers: offset 100 with 20 rows gives "Rows 101–120 of
        // 120, page 3/3".
        val from = if (rowsOnPage == 0) 0 else offset + 1
        val to = offset + rowsOnPage
        val pageNo = Pagination.pageIndex(offset, pageSize) + 1
        val pages = Pagination.pageCount(total, pageSize)
        status.text = "  Rows $from–$to of $total   ·   page $pageNo/$pages"
    }
}
