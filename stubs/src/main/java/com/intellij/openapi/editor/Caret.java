// Stand-in for the IntelliJ Platform: the caret of an editor and its selection.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface Caret extends UserDataHolder {
    Editor getEditor();
    int getOffset();
    void moveToOffset(int offset);
    LogicalPosition getLogicalPosition();
    void moveToLogicalPosition(LogicalPosition pos);
    int getSelectionStart();
    int getSelectionEnd();
    boolean hasSelection();
    String getSelectedText();
    void setSelection(int startOffset, int endOffset);
    void removeSelection();
    boolean isValid();
}
