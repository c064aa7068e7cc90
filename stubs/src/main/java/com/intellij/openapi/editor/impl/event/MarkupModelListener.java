// Stand-in for the IntelliJ Platform: hears highlighters being added, changed and removed.
package com.intellij.openapi.editor.impl.event;

import com.intellij.openapi.editor.ex.RangeHighlighterEx;

import java.util.EventListener;

public interface MarkupModelListener extends EventListener {
    default void afterAdded(RangeHighlighterEx highlighter) {}

    default void attributesChanged(RangeHighlighterEx highlighter, boolean renderersChanged, boolean fontStyleOrColorChanged) {}
}
