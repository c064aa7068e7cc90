// Stand-in for the IntelliJ notebooks module: the default look of notebook editors, from the editor's colour scheme.
package com.intellij.notebooks.ui.editor

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Color

class DefaultNotebookEditorAppearance(private val editor: Editor) : NotebookEditorAppearance {
    override fun editorBackgroundColor(): Color = editor.colorsScheme.defaultBackground
    override fun codeCellBackgroundColor(): Color = JBColor(Color(0xF7F8FA), Color(0x2B2D30))
    override val cellBackgroundHighlightLayer: Int = HighlighterLayer.CARET_ROW + 1
    override fun shouldShowRunButtonInGutter(): Boolean = true
    override fun getAboveFirstCellDelimiterHeight(): Int = JBUI.scale(24)
    override fun getCellBorderHeight(): Int = JBUI.scale(16)
}
