// Stand-in for the IntelliJ Platform: collects the places of one language injection.
package com.intellij.lang.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;

public interface MultiHostRegistrar {
    MultiHostRegistrar startInjecting(Language language);

    MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange rangeInsideHost);

    void doneInjecting();
}
