// Stand-in for the IntelliJ Platform: the editor's own colour keys.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
    ColorKey CARET_ROW_COLOR = ColorKey.createColorKey("CARET_ROW_COLOR");
}
