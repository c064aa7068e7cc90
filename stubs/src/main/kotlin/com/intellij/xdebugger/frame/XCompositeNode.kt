// Stand-in for the XDebugger API: the debugger tree node that receives a container's values, batch by batch.
package com.intellij.xdebugger.frame

interface XCompositeNode {
    fun addChildren(children: XValueChildrenList, last: Boolean)
}
