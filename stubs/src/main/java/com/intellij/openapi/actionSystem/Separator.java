// Stand-in for the IntelliJ Platform: a separator between actions in a group.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator();

    public static Separator getInstance() { return INSTANCE; }

    @Override public void actionPerformed(AnActionEvent e) {}
}
