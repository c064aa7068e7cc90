// Stand-in for the IntelliJ Platform: hears mouse presses and clicks in an editor.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseListener extends EventListener {
    default void mousePressed(EditorMouseEvent event) {}

    default void mouseClicked(EditorMouseEvent event) {}

    default void mouseReleased(EditorMouseEvent event) {}
}
