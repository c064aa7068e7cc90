// Stand-in for the IntelliJ Platform: the PSI of a whole file.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    FileViewProvider getViewProvider();

    VirtualFile getVirtualFile();

    FileType getFileType();

    /** The innermost element at [offset] that has PSI of its own; null outside the text. */
    default PsiElement findElementAt(int offset) {
        if (!covers(this, offset)) return null;
        PsiElement found = this;
        for (boolean descended = true; descended; ) {
            descended = false;
            for (PsiElement child : found.getChildren()) {
                if (covers(child, offset)) {
                    found = child;
                    descended = true;
                    break;
                }
            }
        }
        return found;
    }

    private static boolean covers(PsiElement element, int offset) {
        com.intellij.openapi.util.TextRange r = element.getTextRange();
        return r != null && r.getStartOffset() <= offset && offset < r.getEndOffset();
    }
}
