// Stand-in for the IntelliJ Platform: Edit › Undo (`$Undo`) of the project's undo history.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.command.undo.UndoManager

class UndoAction : AnAction() {
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project?.let { UndoManager.getInstance(it).isUndoAvailable(null) } == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        UndoManager.getInstance(e.project ?: return).undo(e.getData(PlatformCoreDataKeys.FILE_EDITOR))
    }
}
