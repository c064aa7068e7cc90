// Stand-in for the IntelliJ Platform: an element of a file's program structure (PSI).
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface PsiElement extends UserDataHolder {
    Project getProject();

    Language getLanguage();

    PsiElement getParent();

    PsiElement[] getChildren();

    PsiFile getContainingFile();

    String getText();

    TextRange getTextRange();

    ASTNode getNode();

    /** Puts [newElement]'s text in place of this element's and returns the element now there. */
    PsiElement replace(PsiElement newElement);
}
