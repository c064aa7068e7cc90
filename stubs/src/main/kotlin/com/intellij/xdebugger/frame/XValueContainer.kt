// Stand-in for the XDebugger API: a debugger tree node that may have values under it.
package com.intellij.xdebugger.frame

abstract class XValueContainer {
    /** None by default. */
    open fun computeChildren(node: XCompositeNode) {
        node.addChildren(XValueChildrenList.EMPTY, true)
    }
}
