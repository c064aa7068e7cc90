// Stand-in for the IntelliJ Platform: puts run markers in the gutter next to PSI elements (runLineMarkerContributor extension).
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;
import java.util.function.Function;

public abstract class RunLineMarkerContributor {
    /** The marker for [element]; null for none. */
    public abstract Info getInfo(PsiElement element);

    public boolean producesAllPossibleConfigurations(PsiFile file) { return true; }

    /** A marker: its icon, the actions its menu offers, and its tooltip. */
    public static class Info {
        public final Icon icon;
        public final AnAction[] actions;
        public final Function<? super PsiElement, String> tooltipProvider;

        public Info(Icon icon, AnAction[] actions, Function<? super PsiElement, String> tooltipProvider) {
            this.icon = icon;
            this.actions = actions;
            this.tooltipProvider = tooltipProvider;
        }
    }
}
