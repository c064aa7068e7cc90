// Stand-in for the XDebugger API: an expression typed into the debugger (watch, evaluate).
package com.intellij.xdebugger

interface XExpression {
    val expression: String
}
