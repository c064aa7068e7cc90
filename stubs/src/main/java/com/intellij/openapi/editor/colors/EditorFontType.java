// Stand-in for the IntelliJ Platform: the styles of the editor font.
package com.intellij.openapi.editor.colors;

import java.awt.Font;

public enum EditorFontType {
    PLAIN, BOLD, ITALIC, BOLD_ITALIC;

    public int getStyle() {
        return switch (this) {
            case PLAIN -> Font.PLAIN;
            case BOLD -> Font.BOLD;
            case ITALIC -> Font.ITALIC;
            case BOLD_ITALIC -> Font.BOLD | Font.ITALIC;
        };
    }
}
