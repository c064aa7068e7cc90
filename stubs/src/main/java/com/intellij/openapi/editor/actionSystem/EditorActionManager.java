// Stand-in for the IntelliJ Platform: the handlers of editor actions by action id (EditorEnter, EditorBackSpace ...).
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.application.ApplicationManager;

public abstract class EditorActionManager {
    public static EditorActionManager getInstance() {
        return ApplicationManager.getApplication().getService(EditorActionManager.class);
    }

    public abstract EditorActionHandler getActionHandler(String actionId);

    public abstract EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler);
}
