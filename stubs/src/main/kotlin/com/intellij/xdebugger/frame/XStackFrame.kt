// Stand-in for the XDebugger API: one frame of a suspended stack: its place, its title and its variables.
package com.intellij.xdebugger.frame

import com.intellij.ui.ColoredTextContainer
import com.intellij.xdebugger.XSourcePosition

abstract class XStackFrame : XValueContainer() {
    open fun getSourcePosition(): XSourcePosition? = null

    /**
     * An empty body here, where the platform's default appends the source position's file name and
     * line, or an invalid-frame message when there is no position.
     */
    open fun customizePresentation(component: ColoredTextContainer) {}
}
