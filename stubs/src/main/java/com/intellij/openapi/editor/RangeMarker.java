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

    default TextRange getTextRange() { return new TextRange(getStartOffset(), getEndOffset()); }
}
