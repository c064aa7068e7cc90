// Stand-in for the XDebugger API: what a debug process reports when it stops: its stacks.
package com.intellij.xdebugger.frame

abstract class XSuspendContext {
    open fun getActiveExecutionStack(): XExecutionStack? = null

    open fun getExecutionStacks(): Array<XExecutionStack> = emptyArray()
}
