// Stand-in for the XDebugger API: a breakpoint of some type, kept by the breakpoint manager.
package com.intellij.xdebugger.breakpoints;

public interface XBreakpoint<P extends XBreakpointProperties<?>> {
    XBreakpointType<?, P> getType();

    boolean isEnabled();
}
