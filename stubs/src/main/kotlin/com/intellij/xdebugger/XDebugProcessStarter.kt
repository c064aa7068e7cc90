// Stand-in for the XDebugger API: makes the debug process of a session being started.
package com.intellij.xdebugger

abstract class XDebugProcessStarter {
    abstract fun start(session: XDebugSession): XDebugProcess
}
