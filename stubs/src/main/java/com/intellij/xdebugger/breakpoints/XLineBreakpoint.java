// Stand-in for the XDebugger API: a breakpoint on a line (from 0) of a file given by its URL.
package com.intellij.xdebugger.breakpoints;

public interface XLineBreakpoint<P extends XBreakpointProperties<?>> extends XBreakpoint<P> {
    int getLine();

    String getFileUrl();

    boolean isTemporary();

    void setTemporary(boolean temporary);
}
