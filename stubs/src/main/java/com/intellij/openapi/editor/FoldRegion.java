// Stand-in for the IntelliJ Platform: a folded (or foldable) range shown as a placeholder.
package com.intellij.openapi.editor;

public interface FoldRegion extends RangeMarker {
    boolean isExpanded();
    void setExpanded(boolean expanded);
    String getPlaceholderText();
    Editor getEditor();
    boolean shouldNeverExpand();
}
