// Stand-in for the IntelliJ Platform: an editor's display settings.
package com.intellij.openapi.editor;

public interface EditorSettings {
    boolean isCaretRowShown();
    void setCaretRowShown(boolean shown);
    int getAdditionalColumnsCount();
    void setAdditionalColumnsCount(int count);
    boolean isRightMarginShown();
    void setRightMarginShown(boolean shown);
    boolean isLineNumbersShown();
    void setLineNumbersShown(boolean shown);
    boolean isLineNumbersAfterIcons();
    void setLineNumbersAfterIcons(boolean after);
    /** The column of the right margin line (from the project's code style). */
    int getRightMargin(com.intellij.openapi.project.Project project);
}
