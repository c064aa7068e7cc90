/*
 * Supplies the notebook editor with a cell selection model, building a new
 * JupyterCellSelectionModel on each create call.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookCellSelectionModelProvider
import com.intellij.openapi.editor.Editor

/**
 * Factory for [JupyterCellSelectionModel].
 */
class JupyterPythonSelectionModelProvider : NotebookCellSelectionModelProvider {
    override fun create(editor: Editor): NotebookCellSelectionModel = JupyterCellSelectionModel(editor)
}
