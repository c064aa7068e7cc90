// Stand-in for the IntelliJ Platform: a folder of the project, as the PSI sees it.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class PsiDirectory {
    private final Project project;
    private final VirtualFile virtualFile;

    public PsiDirectory(Project project, VirtualFile virtualFile) {
        this.project = project;
        this.virtualFile = virtualFile;
    }

    public Project getProject() { return project; }

    public VirtualFile getVirtualFile() { return virtualFile; }

    public String getName() { return virtualFile.getName(); }
}
