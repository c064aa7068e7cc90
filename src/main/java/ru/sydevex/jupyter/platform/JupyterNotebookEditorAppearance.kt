package ru.sydevex.jupyter.platform

import com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.openapi.editor.Editor

/**
 * Оформление notebook-редактора по умолчанию, но без кнопки запуска в gutter;
 * отступ над первой ячейкой равен высоте границы ячейки.
 */
internal class JupyterNotebookEditorAppearance(
    editor: Editor,
) : NotebookEditorAppearance by DefaultNotebookEditorAppearance(editor) {

    /**
     * Run buttons are never drawn in the gutter, whatever the default appearance decides.
     */
    override fun shouldShowRunButtonInGutter(): Boolean = false

    /**
     * The gap above the first cell follows the border height the delegate reports.
     */
    override fun getAboveFirstCellDelimiterHeight(): Int = getCellBorderHeight()
}
