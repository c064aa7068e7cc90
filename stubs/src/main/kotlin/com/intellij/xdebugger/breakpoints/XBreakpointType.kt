// Stand-in for the XDebugger API: a kind of breakpoint, registered at the extension point xdebugger.breakpointType.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.extensions.ExtensionPointName

abstract class XBreakpointType<B : XBreakpoint<*>, P : XBreakpointProperties<*>> protected constructor(
    val id: String,
    val title: String,
) {
    companion object {
        @JvmField
        val EXTENSION_POINT_NAME = ExtensionPointName<XBreakpointType<*, *>>("com.intellij.xdebugger.breakpointType")
    }
}
