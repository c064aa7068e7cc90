// Stand-in for the XDebugger API: the debugger tree row a value fills in (type, value text, full-value link).
package com.intellij.xdebugger.frame

import javax.swing.Icon

interface XValueNode {
    fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)

    fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator)
}
