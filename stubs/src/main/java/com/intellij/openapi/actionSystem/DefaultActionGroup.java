// Stand-in for the IntelliJ Platform: an action group with a list of children.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new ArrayList<>();

    public DefaultActionGroup() {}

    public DefaultActionGroup(AnAction... actions) { children.addAll(List.of(actions)); }

    public DefaultActionGroup(String text, boolean popup) { super(text, popup); }

    public DefaultActionGroup(List<? extends AnAction> actions) { children.addAll(actions); }

    /**
     * This adds an action even when it is already in the list. The platform's DefaultActionGroup
     * logs an error and skips the duplicate.
     */
    public void add(AnAction action) { children.add(action); }

    public void addAll(AnAction... actions) { children.addAll(List.of(actions)); }

    public void addSeparator() { children.add(Separator.getInstance()); }

    public void remove(AnAction action) { children.remove(action); }

    public void removeAll() { children.clear(); }

    public int getChildrenCount() { return children.size(); }

    public AnAction[] getChildActionsOrStubs() { return children.toArray(new AnAction[0]); }

    @Override public AnAction[] getChildren(AnActionEvent e) { return children.toArray(new AnAction[0]); }
}
