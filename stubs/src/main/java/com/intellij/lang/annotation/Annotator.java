// Stand-in for the IntelliJ Platform: adds highlighting to PSI elements of a language (annotator extension).
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;

public interface Annotator {
    void annotate(PsiElement element, AnnotationHolder holder);
}
