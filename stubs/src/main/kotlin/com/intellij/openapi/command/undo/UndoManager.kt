// Stand-in for the IntelliJ Platform: undo of a project. Each write command is one step: the document
// changes made in it and the undoable actions plug-ins report in it, taken back together in reverse order.
package com.intellij.openapi.command.undo

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class UndoManager private constructor(val project: Project) {
    /** The undoable actions reported so far, oldest first. */
    val reported: MutableList<UndoableAction> = CopyOnWriteArrayList()
    private val done = ArrayDeque<List<UndoableAction>>()
    private var command: MutableList<UndoableAction>? = null
    private var undoing = false

    fun isUndoInProgress(): Boolean = undoing

    /**
     * Always false, because this stub keeps no redo stack; the platform can redo undone steps.
     */
    fun isRedoInProgress(): Boolean = false

    /** Records [action] as part of the command running now. */
    fun undoableActionPerformed(action: UndoableAction) {
        reported.add(action)
        command?.add(action)
    }

    /** Runs [body] as one undo step (a command inside another is part of it). */
    fun runCommand(body: Runnable) {
        if (command != null || undoing) return body.run()
        val actions = mutableListOf<UndoableAction>()
        command = actions
        val previous = DocumentImpl.changeObserver
        DocumentImpl.changeObserver = { document, offset, old, new -> actions.add(TextChange(document, offset, old, new)) }
        try {
            body.run()
        } finally {
            command = null
            DocumentImpl.changeObserver = previous
        }
        if (actions.isNotEmpty()) done.addLast(actions)
    }

    /**
     * The editor is ignored, and all commands share one history per project; the platform checks
     * the undo stack of that editor's documents.
     */
    fun isUndoAvailable(editor: FileEditor?): Boolean = done.isNotEmpty()

    fun undo(editor: FileEditor?) {
        val step = done.removeLastOrNull() ?: return
        undoing = true
        try { ApplicationManager.getApplication().runWriteAction { step.asReversed().forEach { it.undo() } } } finally { undoing = false }
    }

    private class TextChange(val document: DocumentImpl, val offset: Int, val old: String, val new: String) : UndoableAction {
        override fun undo() = document.replaceString(offset, offset + new.length, old)
        override fun redo() = document.replaceString(offset, offset + old.length, new)
        override val affectedDocuments: Array<DocumentReference>? = arrayOf(DocumentReferenceManager.getInstance().create(document))
    }

    companion object {
        private val KEY = Key.create<UndoManager>("com.intellij.openapi.command.undo.UndoManager")

        @JvmStatic
        fun getInstance(project: Project): UndoManager = synchronized(project) {
            project.getUserData(KEY) ?: UndoManager(project).also { project.putUserData(KEY, it) }
        }
    }
}
