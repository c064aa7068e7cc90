// Stand-in for the IntelliJ Platform: an icon a highlighter shows in the gutter, with its tooltip and click action.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
    public abstract Icon getIcon();

    public String getTooltipText() { return null; }

    public boolean isNavigateAction() { return false; }

    public AnAction getClickAction() { return null; }

    @Override public abstract boolean equals(Object o);

    @Override public abstract int hashCode();
}
