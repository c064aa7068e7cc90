// Stand-in for the IntelliJ Platform: Run › Stop (`Stop`): stops the newest debug session.
package com.intellij.execution.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebuggerManager

class StopAction : AnAction() {
    override fun update(e: AnActionEvent) {
        // Only debug sessions count; the platform stops any running process.
        e.presentation.isEnabledAndVisible = e.project?.let { XDebuggerManager.getInstance(it).debugSessions.isNotEmpty() } == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        XDebuggerManager.getInstance(e.project ?: return).debugSessions.lastOrNull()?.stop()
    }
}
