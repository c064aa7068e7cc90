// Stand-in for the IntelliJ Platform: undo and redo of a project. The stand-in records the undoable actions that
// plug-ins report but keeps no history of document text, so no undo is ever in progress.
package com.intellij.openapi.command.undo

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class UndoManager private constructor(val project: Project) {
    /** The undoable actions reported so far, oldest first. */
    val reported: MutableList<UndoableAction> = CopyOnWriteArrayList()

    fun isUndoInProgress(): Boolean = false

    fun isRedoInProgress(): Boolean = false

    /** Records [action] as part of the command running now. */
    fun undoableActionPerformed(action: UndoableAction) {
        reported.add(action)
    }

    companion object {
        private val KEY = Key.create<UndoManager>("com.intellij.openapi.command.undo.UndoManager")

        @JvmStatic
        fun getInstance(project: Project): UndoManager = synchronized(project) {
            project.getUserData(KEY) ?: UndoManager(project).also { project.putUserData(KEY, it) }
        }
    }
}
