// Stand-in for the IntelliJ notebooks module: a disposable of an editor that is disposed before the editor's own parts.
package com.intellij.notebooks.visualization

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key

class JupyterBeforeEditorDisposable private constructor() : Disposable {
    override fun dispose() {}

    companion object {
        private val KEY = Key.create<JupyterBeforeEditorDisposable>("com.intellij.notebooks.visualization.JupyterBeforeEditorDisposable")

        /** Registered last under the editor's disposable, so it goes first when the editor is released. */
        @JvmStatic
        fun create(editor: EditorImpl): JupyterBeforeEditorDisposable =
            KEY.get(editor) ?: JupyterBeforeEditorDisposable().also {
                Disposer.register(editor.disposable, it)
                KEY.set(editor, it)
            }
    }
}
