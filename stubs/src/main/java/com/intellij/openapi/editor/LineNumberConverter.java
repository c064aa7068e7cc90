// Stand-in for the IntelliJ Platform: the number the gutter shows for a line (1-based), null for none.
package com.intellij.openapi.editor;

public interface LineNumberConverter {
    Integer convert(Editor editor, int lineNumber);

    Integer getMaxLineNumber(Editor editor);
}
