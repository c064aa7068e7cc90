// Stand-in for the XDebugger API: Run › Toggle Line Breakpoint at the caret, and Step Over, Step Into and Resume of the
// current (newest) debug session while it is paused.
package com.intellij.xdebugger.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil

class ToggleLineBreakpointAction : AnAction() {
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.EDITOR)?.virtualFile != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        XDebuggerUtil.getInstance().toggleLineBreakpoint(e.project ?: return, editor.virtualFile ?: return, editor.caretModel.logicalPosition.line)
    }
}

/** An action on the newest debug session, available while it is paused. */
abstract class XDebuggerSuspendedAction(private val step: (XDebugSession) -> Unit) : AnAction() {
    /**
     * Acts on the last session in debugSessions, where the platform's step and resume actions act
     * on the current (selected) session.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project?.let { XDebuggerManager.getInstance(it).debugSessions.lastOrNull()?.isSuspended } == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        XDebuggerManager.getInstance(e.project ?: return).debugSessions.lastOrNull()?.let(step)
    }
}

class StepOverAction : XDebuggerSuspendedAction(XDebugSession::stepOver)

class StepIntoAction : XDebuggerSuspendedAction(XDebugSession::stepInto)

class ResumeAction : XDebuggerSuspendedAction(XDebugSession::resume)
