// Stand-in for the XDebugger API: a place in a file (0-based line, offset) the debugger shows or goes to.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public interface XSourcePosition {
    int getLine();

    int getOffset();

    VirtualFile getFile();

    Navigatable createNavigatable(Project project);
}
