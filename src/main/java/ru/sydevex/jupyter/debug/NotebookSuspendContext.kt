/*
 * Wraps the kernel's single execution stack as the paused state, reporting it both as the active
 * stack and as the only stack.
 */
package ru.sydevex.jupyter.debug

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext

class NotebookSuspendContext(
    private val executionStack: NotebookExecutionStack,
) : XSuspendContext() {
    override fun getActiveExecutionStack(): XExecutionStack = executionStack
    override fun getExecutionStacks(): Array<XExecutionStack> = arrayOf(executionStack)
}
