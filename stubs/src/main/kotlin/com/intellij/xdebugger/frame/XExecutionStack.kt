// Stand-in for the XDebugger API: a suspended thread's stack of frames.
package com.intellij.xdebugger.frame

abstract class XExecutionStack protected constructor(val displayName: String) {
    abstract fun getTopFrame(): XStackFrame?

    abstract fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer)

    interface XStackFrameContainer {
        fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)
    }
}
