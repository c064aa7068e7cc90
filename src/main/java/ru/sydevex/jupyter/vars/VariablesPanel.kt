/*
 * Shows the active notebook kernel's variables in a single-selection table and keeps it current.
 * The constructor registers a listener with VariablesService and runs a first refresh, and the
 * toolbar action and service notifications call refresh again later. Each refresh resolves the
 * session, runs VariableFetcher.fetch on a pooled thread and hands the list to VariablesTableModel
 * on the EDT. dispose must run to unregister the listener from the project-scoped service.
 */
package ru.sydevex.jupyter.vars

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

/**
 * Variables panel: a table of the active notebook kernel's namespace, refreshed
 * whenever [VariablesService] fires a refresh, with a manual Refresh toolbar
 * button too.
 *
 * [VariableFetcher.fetch] blocks up to 5s, so [refresh] pushes it onto a pooled
 * thread and marshals the model update back via `invokeLater`.
 */
class VariablesPanel(
    private val project: Project,
) : JPanel(BorderLayout()), Disposable {

    private val model = VariablesTableModel()
    private val table = JBTable(model).apply {
        setShowGrid(false)
        selectionModel.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
        emptyText.text = EMPTY_NO_KERNEL
        // Registered for Any, so every column's String cell is drawn by this renderer.
        setDefaultRenderer(Any::class.java, HtmlSafeTableCellRenderer())
    }

    /**
     * Held in a field so dispose passes the same lambda instance to removeRefreshListener; a
     * freshly written lambda would not match in the notifier's remove.
     */
    private val refreshListener: () -> Unit = { refresh() }

    init {
        add(buildToolbar(), BorderLayout.NORTH)
        add(JBScrollPane(table), BorderLayout.CENTER)
        installDoubleClickToOpenViewer()
        VariablesService.getInstance(project).addRefreshListener(refreshListener)
        refresh()
    }

    override fun dispose() {
        VariablesService.getInstance(project).removeRefreshListener(refreshListener)
    }

    private fun installDoubleClickToOpenViewer() {
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount != 2) return
                val viewRow = table.rowAtPoint(e.point)
                if (viewRow < 0) return
                // View and model row indices differ once the table is sorted or filtered, so the
                // lookup uses the model row.
                val modelRow = table.convertRowIndexToModel(viewRow)
                val variable = model.variableAt(modelRow) ?: return
                if (!variable.hasViewer) return
                // The session is looked up again at click time, so the dialog targets whichever
                // kernel is active now, and nothing opens if none is.
                val session = VariablesService.getInstance(project).activeSession() ?: return
                DataViewerDialog(project, session, variable.name).show()
            }
        })
    }

    private fun buildToolbar(): JPanel {
        val group = DefaultActionGroup().apply { add(RefreshAction()) }
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("JupyterVariables", group, /* horizontal = */ true)
        toolbar.setTargetComponent(this)
        return JPanel(BorderLayout()).apply { add(toolbar.component, BorderLayout.WEST) }
    }

    /** Re-fetch the namespace from whatever kernel session is currently active. */
    fun refresh() {
        val session = VariablesService.getInstance(project).activeSession()
        if (session == null) {
            model.setVariables(emptyList())
            table.emptyText.text = EMPTY_NO_KERNEL
            return
        }
        // fetch can block up to its timeout, so it runs on a pooled thread, using the session
        // captured above even if the editor selection changes meanwhile.
        ApplicationManager.getApplication().executeOnPooledThread {
            val vars = VariableFetcher.fetch(session)
            ApplicationManager.getApplication().invokeLater {
                model.setVariables(vars)
                // A failed or timed-out fetch also yields an empty list, so this message shows in
                // that case too.
                table.emptyText.text = EMPTY_NO_VARS
            }
        }
    }

    companion object {
        private const val EMPTY_NO_KERNEL = "Run a cell to see kernel variables"
        private const val EMPTY_NO_VARS = "No variables in the kernel namespace"
    }

    private inner class RefreshAction : AnAction(
        "Refresh Variables",
        "Re-read the kernel namespace",
        AllIcons.Actions.Refresh,
    ) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        override fun actionPerformed(e: AnActionEvent) = refresh()
    }
}
