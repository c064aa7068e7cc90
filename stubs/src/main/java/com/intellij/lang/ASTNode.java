// Stand-in for the IntelliJ Platform: a node of a file's syntax tree.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public interface ASTNode {
    IElementType getElementType();

    String getText();

    TextRange getTextRange();

    int getStartOffset();

    ASTNode getTreeParent();

    ASTNode[] getChildren();

    PsiElement getPsi();
}
