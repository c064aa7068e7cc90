// Stand-in for the XDebugger API: where a value is shown.
package com.intellij.xdebugger.frame

enum class XValuePlace { TREE, TOOLTIP }
