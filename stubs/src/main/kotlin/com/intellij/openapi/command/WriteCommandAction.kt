// Stand-in for the IntelliJ Platform: a document change run as a named command under the write lock.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = runWriteCommandAction(project, null, null, runnable)

    /** [commandName] and [groupId] name the command for undo; the stand-in runs it as one write action. */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable) {
        CommandProcessor.getInstance().runUndoTransparentAction { ApplicationManager.getApplication().runWriteAction(runnable) }
    }
}
