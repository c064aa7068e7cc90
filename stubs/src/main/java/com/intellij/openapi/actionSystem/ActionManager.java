// Stand-in for the IntelliJ Platform: actions and groups by id (those of plugin.xml and those registered at run time).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;

public abstract class ActionManager {
    public static ActionManager getInstance() {
        return ApplicationManager.getApplication().getService(ActionManager.class);
    }

    public abstract AnAction getAction(String actionId);

    public abstract String getId(AnAction action);

    public abstract void registerAction(String actionId, AnAction action);

    public abstract void unregisterAction(String actionId);

    public abstract String[] getActionIdList(String idPrefix);

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        return new com.intellij.openapi.actionSystem.impl.ActionToolbarImpl(place, group, horizontal);
    }
}
