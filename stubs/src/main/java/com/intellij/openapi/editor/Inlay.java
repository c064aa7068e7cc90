// Stand-in for the IntelliJ Platform: a custom element shown in the text (inline) or between lines (block).
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

import java.awt.Rectangle;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable, UserDataHolder {
    enum Placement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }

    Editor getEditor();
    T getRenderer();
    int getOffset();
    Placement getPlacement();
    boolean isValid();
    int getWidthInPixels();
    int getHeightInPixels();
    void update();
    void repaint();
    /** Where the inlay is drawn in the content component; null when it is not shown (e.g. folded away). */
    Rectangle getBounds();
}
