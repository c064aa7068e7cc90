// Stand-in for the IntelliJ Platform: a file's text as seen by PSI.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProvider {
    Project getProject();

    VirtualFile getVirtualFile();

    CharSequence getContents();
}
