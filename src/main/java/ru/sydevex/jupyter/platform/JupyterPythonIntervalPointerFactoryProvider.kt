/*
 * Builds an interval pointer factory for a document on top of that document's cell lines, tied to
 * the project's undo manager.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactoryImpl
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactoryProvider
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

/**
 * Factory-провайдер для [NotebookIntervalPointerFactory] из document'а.
 */
@Suppress("UnstableApiUsage")
class JupyterPythonIntervalPointerFactoryProvider : NotebookIntervalPointerFactoryProvider {
    override fun create(project: Project, document: Document): NotebookIntervalPointerFactory {
        // The cell lines come from the provider that `getOrInstall` returns for this project and
        // document.
        val provider = NotebookCellLinesProvider.getOrInstall(project, document)
        val cellLines = provider.create(document)
        val factory = NotebookIntervalPointerFactoryImpl(
            cellLines,
            document,
            UndoManager.getInstance(project),
            project
        )
        // Registering the factory as an interval listener lets it receive the interval changes
        // that the cell lines report after edits. A factory that was only constructed would not be
        // notified.
        cellLines.intervalListeners.addListener(factory)
        return factory
    }
}
