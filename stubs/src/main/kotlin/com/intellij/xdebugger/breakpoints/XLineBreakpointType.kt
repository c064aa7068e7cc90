// Stand-in for the XDebugger API: a kind of line breakpoint, which says on which lines it can be put.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class XLineBreakpointType<P : XBreakpointProperties<*>> protected constructor(id: String, title: String) :
    XBreakpointType<XLineBreakpoint<P>, P>(id, title) {
    /** [line] counts from 0. */
    open fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean = false
}
