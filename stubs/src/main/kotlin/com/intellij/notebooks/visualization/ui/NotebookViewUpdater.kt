// Stand-in for the IntelliJ notebooks module: batches changes to a notebook editor's view and lays it out once after.
package com.intellij.notebooks.visualization.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key

/** What changes made inside one [NotebookViewUpdater.update] ask for when it ends. */
class UpdateContext internal constructor() {
    internal var relayout = false

    fun requestRelayout() {
        relayout = true
    }
}

class NotebookViewUpdater private constructor(private val editor: EditorImpl) {
    /** Runs [block], then lays the editor's content out again if a change asked for it. */
    fun update(block: (UpdateContext) -> Unit) {
        val ctx = UpdateContext()
        try {
            block(ctx)
        } finally {
            if (ctx.relayout && !editor.isDisposed) {
                editor.contentComponent.revalidate()
                editor.contentComponent.repaint()
            }
        }
    }

    companion object {
        internal val KEY = Key.create<NotebookViewUpdater>("com.intellij.notebooks.visualization.ui.NotebookViewUpdater")

        @JvmStatic
        fun install(editor: EditorImpl) {
            if (KEY.get(editor) == null) KEY.set(editor, NotebookViewUpdater(editor))
        }
    }
}

val Editor.notebookViewUpdater: NotebookViewUpdater
    get() = NotebookViewUpdater.KEY.get(this) ?: error("No NotebookViewUpdater installed on $this")
