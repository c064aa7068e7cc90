// Stand-in for the IntelliJ Platform: the PSI of a whole file.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    FileViewProvider getViewProvider();

    VirtualFile getVirtualFile();

    FileType getFileType();
}
