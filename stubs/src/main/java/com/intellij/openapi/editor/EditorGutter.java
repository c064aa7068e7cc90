// Stand-in for the IntelliJ Platform: an editor's gutter.
package com.intellij.openapi.editor;

public interface EditorGutter {
    /** How line numbers are shown (e.g. counted per cell). */
    void setLineNumberConverter(LineNumberConverter converter);
}
