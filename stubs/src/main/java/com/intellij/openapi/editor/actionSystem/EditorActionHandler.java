// Stand-in for the IntelliJ Platform: what an editor action (Enter, Backspace ...) does; plug-ins wrap the original.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
    protected EditorActionHandler() {}

    public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
        return isEnabledForCaret(editor, caret != null ? caret : editor.getCaretModel().getPrimaryCaret(), dataContext);
    }

    protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) { return true; }

    public final void execute(Editor editor, Caret contextCaret, DataContext dataContext) {
        // A null caret becomes the primary caret here, whereas the platform may run the handler
        // once per caret or pass null on.
        doExecute(editor, contextCaret != null ? contextCaret : editor.getCaretModel().getPrimaryCaret(), dataContext);
    }

    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {}
}
