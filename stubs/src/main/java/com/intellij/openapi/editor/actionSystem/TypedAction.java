// Stand-in for the IntelliJ Platform: typing into an editor goes through this handler chain.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

public abstract class TypedAction {
    private TypedActionHandler handler;

    protected TypedAction(TypedActionHandler defaultHandler) { this.handler = defaultHandler; }

    public static TypedAction getInstance() {
        return com.intellij.openapi.application.ApplicationManager.getApplication().getService(TypedAction.class);
    }

    public TypedActionHandler getHandler() { return handler; }

    public TypedActionHandler setupHandler(TypedActionHandler handler) {
        TypedActionHandler old = this.handler;
        this.handler = handler;
        return old;
    }

    public void actionPerformed(Editor editor, char charTyped, DataContext dataContext) {
        handler.execute(editor, charTyped, dataContext);
    }
}
