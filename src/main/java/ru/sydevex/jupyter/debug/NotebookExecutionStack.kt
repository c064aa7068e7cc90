/*
 * Presents the frames of one paused kernel as a single stack named Kernel, giving them to the
 * debugger UI in list order with the first as the top frame.
 */
package ru.sydevex.jupyter.debug

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame

class NotebookExecutionStack(
    private val frames: List<NotebookStackFrame>,
) : XExecutionStack("Kernel") {

    override fun getTopFrame(): XStackFrame? = frames.firstOrNull()

    override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
        // A start index past the end yields an empty page instead of a subList exception, and true
        // tells the container no more frames follow.
        val subset = if (firstFrameIndex < frames.size) {
            frames.subList(firstFrameIndex, frames.size)
        } else emptyList()
        container.addStackFrames(subset, true)
    }
}
