// Stand-in for the XDebugger API: a debug process's receiver of the breakpoints of one type.
package com.intellij.xdebugger.breakpoints

abstract class XBreakpointHandler<B : XBreakpoint<*>> protected constructor(
    val breakpointTypeClass: Class<out XBreakpointType<B, *>>,
) {
    abstract fun registerBreakpoint(breakpoint: B)

    abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}
