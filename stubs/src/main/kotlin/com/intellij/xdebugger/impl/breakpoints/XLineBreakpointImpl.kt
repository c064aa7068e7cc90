// Stand-in for the XDebugger API: the breakpoint manager's line breakpoint (always enabled; a session may verify it).
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class XLineBreakpointImpl<P : XBreakpointProperties<*>>(
    private val type: XLineBreakpointType<P>,
    private val fileUrl: String,
    private val line: Int,
    private val onChange: (XLineBreakpointImpl<P>) -> Unit,
) : XLineBreakpoint<P> {
    @Volatile private var temporary = false

    /** Set once a session's process has told its debugger about this breakpoint. */
    @Volatile var isVerified = false

    override fun getType(): XBreakpointType<*, P> = type

    override fun isEnabled(): Boolean = true

    override fun getLine(): Int = line

    override fun getFileUrl(): String = fileUrl

    override fun isTemporary(): Boolean = temporary

    override fun setTemporary(temporary: Boolean) {
        if (this.temporary == temporary) return
        this.temporary = temporary
        onChange(this)
    }
}
