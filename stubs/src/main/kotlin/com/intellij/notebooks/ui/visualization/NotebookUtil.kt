// Stand-in for the IntelliJ notebooks module: the appearance installed on an editor.
package com.intellij.notebooks.ui.visualization

import com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

object NotebookUtil {
    internal val APPEARANCE_KEY = Key.create<NotebookEditorAppearance>("com.intellij.notebooks.ui.visualization.NotebookEditorAppearance")

    /** The installed appearance, else the default one for [editor]. */
    @JvmStatic
    fun getNotebookAppearance(editor: Editor): NotebookEditorAppearance =
        APPEARANCE_KEY.get(editor) ?: DefaultNotebookEditorAppearance(editor)

    val Editor.notebookAppearance: NotebookEditorAppearance
        @JvmName("notebookAppearanceOf") get() = getNotebookAppearance(this)
}
