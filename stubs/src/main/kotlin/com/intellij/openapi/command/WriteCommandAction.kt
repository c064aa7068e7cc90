// Stand-in for the IntelliJ Platform: a document change run as a named command under the write lock.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = runWriteCommandAction(project, null, null, runnable)

    /** [commandName] and [groupId] name the command for undo; with a project it is one undo step, run as one write action. */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable) {
        // `commandName` and `groupId` are never used here; the platform shows the name in the Undo
        // and Redo menu items.
        val write = Runnable { ApplicationManager.getApplication().runWriteAction(runnable) }
        if (project == null) CommandProcessor.getInstance().runUndoTransparentAction(write) else UndoManager.getInstance(project).runCommand(write)
    }
}
