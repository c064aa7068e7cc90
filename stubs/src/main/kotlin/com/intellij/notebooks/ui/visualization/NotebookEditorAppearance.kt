// Stand-in for the IntelliJ notebooks module: how a notebook editor looks (colours, sizes, the run button).
package com.intellij.notebooks.ui.visualization

interface NotebookEditorAppearance {
    fun editorBackgroundColor(): java.awt.Color
    fun codeCellBackgroundColor(): java.awt.Color
    val cellBackgroundHighlightLayer: Int
    fun shouldShowRunButtonInGutter(): Boolean
    fun getAboveFirstCellDelimiterHeight(): Int
    fun getCellBorderHeight(): Int
}
