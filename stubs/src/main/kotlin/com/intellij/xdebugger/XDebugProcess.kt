// Stand-in for the XDebugger API: the debugger back-end of one session (breakpoints, stepping, stopping).
package com.intellij.xdebugger

import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XSuspendContext

abstract class XDebugProcess protected constructor(val session: XDebugSession) {
    abstract fun getEditorsProvider(): XDebuggerEditorsProvider

    /** False: the process calls [XDebugSession.initBreakpoints] itself when it is ready for them. */
    open fun checkCanInitBreakpoints(): Boolean = true

    open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()

    /** Called once the session is set up. */
    open fun sessionInitialized() {}

    abstract fun startStepOver(context: XSuspendContext?)

    abstract fun startStepInto(context: XSuspendContext?)

    abstract fun startStepOut(context: XSuspendContext?)

    abstract fun resume(context: XSuspendContext?)

    abstract fun stop()
}
