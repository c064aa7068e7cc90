// Stand-in for the IntelliJ Platform: moving the keyboard focus.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Component;

public class IdeFocusManager {
    private static final IdeFocusManager INSTANCE = new IdeFocusManager();

    /**
     * The project is ignored and one instance serves all projects, while the platform looks up a
     * focus manager for each project.
     */
    public static IdeFocusManager getInstance(Project project) { return INSTANCE; }

    public void requestFocus(Component c, boolean forced) {
        if (forced) c.requestFocus(); else c.requestFocusInWindow();
    }
}
