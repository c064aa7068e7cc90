// Stand-in for the XDebugger API: a project's breakpoints (in memory); the running sessions follow each change.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl
import java.util.concurrent.CopyOnWriteArrayList

class XBreakpointManager(private val project: Project) {
    private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()

    val allBreakpoints: Array<XBreakpoint<*>> get() = breakpoints.toTypedArray()

    @Suppress("UNCHECKED_CAST")
    fun <B : XBreakpoint<*>> getBreakpoints(type: Class<out XBreakpointType<B, *>>): Collection<B> =
        breakpoints.filter { type.isInstance(it.getType()) } as List<B>

    /** [line] counts from 0. */
    fun <P : XBreakpointProperties<*>> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int): XLineBreakpoint<P> {
        // Unlike the platform's addLineBreakpoint, this one takes no properties argument and needs
        // no write action.
        val breakpoint = XLineBreakpointImpl(type, fileUrl, line) { changed -> sessions().forEach { it.breakpointChanged(changed) } }
        breakpoints.add(breakpoint)
        sessions().forEach { it.breakpointAdded(breakpoint) }
        return breakpoint
    }

    fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
        if (breakpoints.remove(breakpoint)) sessions().forEach { it.breakpointRemoved(breakpoint) }
    }

    private fun sessions() = XDebuggerManager.getInstance(project).debugSessions
}
