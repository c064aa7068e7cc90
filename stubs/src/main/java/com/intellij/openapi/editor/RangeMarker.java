// Stand-in for the IntelliJ Platform: a range of a document that moves with edits.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface RangeMarker extends UserDataHolder {
    Document getDocument();
    int getStartOffset();
    int getEndOffset();
    boolean isValid();
    void dispose();

    /** Whether text inserted right at the start joins the range (instead of pushing it right). */
    boolean isGreedyToLeft();
    void setGreedyToLeft(boolean greedy);

    /** Whether text inserted right at the end joins the range. */
    boolean isGreedyToRight();
    void setGreedyToRight(boolean greedy);

    default TextRange getTextRange() { return new TextRange(getStartOffset(), getEndOffset()); }
}
