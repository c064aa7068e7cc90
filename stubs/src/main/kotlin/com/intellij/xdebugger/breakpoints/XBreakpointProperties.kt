// Stand-in for the XDebugger API: the settings a breakpoint type keeps per breakpoint.
package com.intellij.xdebugger.breakpoints

abstract class XBreakpointProperties<T>
