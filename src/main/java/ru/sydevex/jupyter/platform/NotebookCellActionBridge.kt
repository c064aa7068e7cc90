package ru.sydevex.jupyter.platform

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Application service that performs cell actions on behalf of notebook UI components.
 */
interface NotebookCellActionBridge {
    companion object {
        /**
         * The service is looked up on every access rather than cached. Callers get whatever
         * implementation is registered at the application level.
         */
        fun getInstance(): NotebookCellActionBridge =
            ApplicationManager.getApplication().getService(NotebookCellActionBridge::class.java)
    }

    /** Add a cell of [kind] immediately after [cell]. */
    fun addCellBelow(
        project: Project,
        editor: Editor,
        cell: NotebookCellInfo,
        kind: NotebookCellKind,
    )

    /** Add a cell of [kind] immediately above [cell]. */
    fun addCellAbove(
        project: Project,
        editor: Editor,
        cell: NotebookCellInfo,
        kind: NotebookCellKind,
    )

    /** Handle a command-mode keypress. */
    fun handleCommandKey(
        editor: Editor,
        charTyped: Char,
    )
}
