// Stand-in for the XDebugger API: a batch of named values for a debugger tree node.
package com.intellij.xdebugger.frame

class XValueChildrenList {
    private val values = ArrayList<XNamedValue>()

    fun add(value: XNamedValue) {
        values.add(value)
    }

    fun size(): Int = values.size

    fun getName(index: Int): String = values[index].name

    fun getValue(index: Int): XValue = values[index]

    companion object {
        @JvmField
        val EMPTY = XValueChildrenList()
    }
}
