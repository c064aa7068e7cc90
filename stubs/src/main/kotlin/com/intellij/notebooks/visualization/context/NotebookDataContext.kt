// Stand-in for the IntelliJ notebooks module: data keys of notebook actions.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.DataKey

object NotebookDataContext {
    @JvmField val NOTEBOOK_CELL_LINES_INTERVAL: DataKey<NotebookCellLines.Interval> = DataKey.create("NOTEBOOK_CELL_LINES_INTERVAL")
    @JvmField val SHOW_TEXT: DataKey<Boolean> = DataKey.create("NOTEBOOK_SHOW_TEXT")
}
