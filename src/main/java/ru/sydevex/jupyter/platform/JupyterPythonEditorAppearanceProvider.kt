/*
 * Supplies the Jupyter notebook appearance only to editors whose document belongs to a
 * `LightVirtualFile` tagged with `ORIGINAL_FILE_KEY`. For any other editor it returns null.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

class JupyterPythonEditorAppearanceProvider : NotebookEditorAppearanceProvider {
    override fun create(editor: Editor): NotebookEditorAppearance? {
        val file = FileDocumentManager.getInstance().getFile(editor.document)
        // A document with no file, or with a file of another type, makes the safe cast yield null,
        // and `isOurs` is false.
        val isOurs = (file as? LightVirtualFile)?.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) != null
        if (!isOurs) return null
        return JupyterNotebookEditorAppearance(editor)
    }
}
