// Stand-in for the IntelliJ Platform: a comment in a file's PSI.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
