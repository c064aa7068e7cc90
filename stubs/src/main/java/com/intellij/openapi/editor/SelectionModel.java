// Stand-in for the IntelliJ Platform: the selection of an editor (that of its caret).
package com.intellij.openapi.editor;

public interface SelectionModel {
    int getSelectionStart();
    int getSelectionEnd();
    boolean hasSelection();
    String getSelectedText();
    void setSelection(int startOffset, int endOffset);
    void removeSelection();
    void selectLineAtCaret();
}
