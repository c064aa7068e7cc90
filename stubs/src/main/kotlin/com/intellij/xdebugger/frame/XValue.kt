// Stand-in for the XDebugger API: a value shown in the debugger tree.
package com.intellij.xdebugger.frame

abstract class XValue : XValueContainer() {
    abstract fun computePresentation(node: XValueNode, place: XValuePlace)
}
