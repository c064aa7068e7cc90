// Stand-in for the XDebugger API: one debug session — its process, the breakpoints handed to it, the positions it
// reached, stepping, and the Variables view of the frame it stopped in; its "tab" prints what it shows.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class XDebugSession internal constructor(
    val project: Project,
    val sessionName: String,
    private val onStopped: (XDebugSession) -> Unit,
) {
    lateinit var debugProcess: XDebugProcess
        private set
    @Volatile var suspendContext: XSuspendContext? = null
        private set
    @Volatile var currentPosition: XSourcePosition? = null
        private set
    /** Every position the session stopped at, in order (null: a stop without a known place). */
    val positionsReached: MutableList<XSourcePosition?> = CopyOnWriteArrayList()
    /** The Variables view of the current stop: one "name = {type} value" row per value, as they arrive. */
    val variables: MutableList<String> = CopyOnWriteArrayList()
    @Volatile var isStopped = false
        private set
    @Volatile private var breakpointsInitialized = false

    val isSuspended: Boolean get() = suspendContext != null

    internal fun start(starter: XDebugProcessStarter) {
        debugProcess = starter.start(this)
        show("started")
        if (debugProcess.checkCanInitBreakpoints()) initBreakpoints()
        debugProcess.sessionInitialized()
    }

    /** Hands the project's breakpoints to the process's handlers; later changes follow. */
    fun initBreakpoints() {
        if (breakpointsInitialized) return
        breakpointsInitialized = true
        XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.forEach { register(it) }
    }

    /** The stand-in has no "mute breakpoints" button. */
    fun areBreakpointsMuted(): Boolean = false

    fun setBreakpointVerified(breakpoint: XLineBreakpoint<*>) {
        (breakpoint as? XLineBreakpointImpl<*>)?.isVerified = true
    }

    fun positionReached(suspendContext: XSuspendContext) {
        val frame = suspendContext.getActiveExecutionStack()?.getTopFrame()
        val position = frame?.getSourcePosition()
        variables.clear()
        this.suspendContext = suspendContext
        currentPosition = position
        positionsReached.add(position)
        show("paused at " + (position?.let { "${it.getFile().name}:${it.getLine() + 1}" } ?: "an unknown place"))
        frame?.computeChildren(VariablesNode(suspendContext))
    }

    /**
     * Unlike the platform's stepOver(boolean ignoreBreakpoints), this takes no flag, so
     * breakpoints stay active during the step.
     */
    fun stepOver() { leaveStop()?.let { debugProcess.startStepOver(it) } }

    fun stepInto() { leaveStop()?.let { debugProcess.startStepInto(it) } }

    fun stepOut() { leaveStop()?.let { debugProcess.startStepOut(it) } }

    fun resume() { leaveStop()?.let { debugProcess.resume(it) } }

    fun stop() {
        synchronized(this) {
            if (isStopped) return
            isStopped = true
        }
        suspendContext = null
        debugProcess.stop()
        onStopped(this)
        show("stopped")
    }

    private fun leaveStop(): XSuspendContext? {
        val context = suspendContext ?: return null
        suspendContext = null
        currentPosition = null
        return context
    }

    internal fun breakpointAdded(breakpoint: XBreakpoint<*>) = register(breakpoint)

    internal fun breakpointRemoved(breakpoint: XBreakpoint<*>) = unregister(breakpoint)

    internal fun breakpointChanged(breakpoint: XBreakpoint<*>) {
        unregister(breakpoint)
        register(breakpoint)
    }

    @Suppress("UNCHECKED_CAST")
    private fun handlers(breakpoint: XBreakpoint<*>): List<XBreakpointHandler<XBreakpoint<*>>> =
        if (!breakpointsInitialized || isStopped) emptyList()
        else debugProcess.getBreakpointHandlers().filter { it.breakpointTypeClass.isInstance(breakpoint.getType()) }
            as List<XBreakpointHandler<XBreakpoint<*>>>

    private fun register(breakpoint: XBreakpoint<*>) {
        if (breakpoint.isEnabled() && !areBreakpointsMuted()) handlers(breakpoint).forEach { it.registerBreakpoint(breakpoint) }
    }

    private fun unregister(breakpoint: XBreakpoint<*>) = handlers(breakpoint).forEach { it.unregisterBreakpoint(breakpoint, false) }

    private fun show(text: String) = HostQuestions.out.println("[debugger] $sessionName: $text")

    /** The top frame's values; rows of a stop that has been left are dropped. */
    private inner class VariablesNode(private val context: XSuspendContext) : XCompositeNode {
        override fun addChildren(children: XValueChildrenList, last: Boolean) {
            for (i in 0 until children.size()) {
                val name = children.getName(i)
                children.getValue(i).computePresentation(object : XValueNode {
                    override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
                        if (suspendContext !== context) return
                        val row = "$name = " + (type?.let { "{$it} " } ?: "") + value
                        variables.add(row)
                        show("  $row")
                    }

                    override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {}
                }, XValuePlace.TREE)
            }
        }
    }
}
