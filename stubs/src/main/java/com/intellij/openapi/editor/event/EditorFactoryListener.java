// Stand-in for the IntelliJ Platform: told when an editor is created or released.
package com.intellij.openapi.editor.event;

public interface EditorFactoryListener {
    default void editorCreated(EditorFactoryEvent event) {}

    default void editorReleased(EditorFactoryEvent event) {}
}
