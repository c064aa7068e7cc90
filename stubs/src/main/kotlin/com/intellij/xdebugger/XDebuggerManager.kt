// Stand-in for the XDebugger API: a project's breakpoints and debug sessions; a session's "tab" is printed.
package com.intellij.xdebugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class XDebuggerManager(private val project: Project) {
    val breakpointManager = XBreakpointManager(project)
    private val sessions = CopyOnWriteArrayList<XDebugSession>()

    /** The sessions not stopped yet, oldest first. */
    val debugSessions: List<XDebugSession> get() = sessions.toList()

    /** [contentToReuse]: a run tab to show the session in; the stand-in has none. */
    fun startSessionAndShowTab(sessionName: String, contentToReuse: Any?, starter: XDebugProcessStarter): XDebugSession {
        val session = XDebugSession(project, sessionName) { sessions.remove(it) }
        sessions.add(session)
        session.start(starter)
        return session
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
    }
}
