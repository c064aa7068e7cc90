// Stand-in for the IntelliJ Platform: typing into an editor goes through this handler chain.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

public abstract class TypedAction {
    /** The handler that puts the typed text in; the handlers set up by setupHandler come before it. */
    private TypedActionHandler rawHandler;
    private TypedActionHandler handler;

    protected TypedAction(TypedActionHandler defaultHandler) {
        this.rawHandler = defaultHandler;
        this.handler = (editor, charTyped, dataContext) -> rawHandler.execute(editor, charTyped, dataContext);
    }

    /** Puts [handler] in place of the raw handler and returns the one it replaces. */
    public TypedActionHandler setupRawHandler(TypedActionHandler handler) {
        TypedActionHandler old = rawHandler;
        rawHandler = handler;
        return old;
    }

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
