// Stand-in for the IntelliJ notebooks module: per-cell controllers made by the registered factories
// (plugin.xml com.intellij.notebooks.cellController) when a cell is made; disposed with the cell.
package com.intellij.notebooks.visualization.controllers.selfUpdate

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName

interface SelfManagedCellController : Disposable {
    /** Called when the cell's lines or place changed. */
    fun checkAndRebuildInlays()
}

interface SelfManagedControllerFactory {
    fun createController(editorCell: EditorCell): SelfManagedCellController?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<SelfManagedControllerFactory>("com.intellij.notebooks.cellController")
    }
}
