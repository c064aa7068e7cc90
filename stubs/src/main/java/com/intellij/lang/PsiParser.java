// Stand-in for the IntelliJ Platform: turns a file's tokens into its syntax tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiParser {
    ASTNode parse(IElementType root, PsiBuilder builder);
}
