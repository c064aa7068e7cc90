// Stand-in for the IntelliJ Platform: what part of an editor is in view, and scrolling it.
package com.intellij.openapi.editor;

import java.awt.Rectangle;

public interface ScrollingModel {
    Rectangle getVisibleArea();

    void scrollVertically(int scrollOffset);

    /** Scrolls so the caret's line is in view, placed as [scrollType] says. */
    void scrollToCaret(ScrollType scrollType);
}
