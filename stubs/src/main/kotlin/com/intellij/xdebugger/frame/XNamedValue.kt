// Stand-in for the XDebugger API: a value with its name (a variable, a field).
package com.intellij.xdebugger.frame

abstract class XNamedValue protected constructor(val name: String) : XValue()
