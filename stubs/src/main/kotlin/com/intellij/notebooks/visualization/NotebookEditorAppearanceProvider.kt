// Stand-in for the IntelliJ notebooks module: the registered providers of notebook editor looks
// (plugin.xml com.intellij.notebooks.notebookEditorAppearanceProvider).
package com.intellij.notebooks.visualization

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface NotebookEditorAppearanceProvider {
    fun create(editor: Editor): NotebookEditorAppearance?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<NotebookEditorAppearanceProvider>("com.intellij.notebooks.notebookEditorAppearanceProvider")

        /** Puts the first appearance a provider gives for [editor] on it (none: the default one stays). */
        @JvmStatic
        fun install(editor: Editor) {
            val appearance = EP_NAME.extensionList.firstNotNullOfOrNull { it.create(editor) } ?: return
            NotebookUtil.APPEARANCE_KEY.set(editor, appearance)
        }
    }
}
