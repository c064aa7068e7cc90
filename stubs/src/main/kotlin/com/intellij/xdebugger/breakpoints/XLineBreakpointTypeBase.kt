// Stand-in for the XDebugger API: a line breakpoint type without properties, with the editors for its expressions.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

abstract class XLineBreakpointTypeBase protected constructor(
    id: String,
    title: String,
    val editorsProvider: XDebuggerEditorsProvider?,
) : XLineBreakpointType<XBreakpointProperties<*>>(id, title)
