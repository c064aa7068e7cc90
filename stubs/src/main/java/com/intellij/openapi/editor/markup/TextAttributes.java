// Stand-in for the IntelliJ Platform: colours and font style of highlighted text.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes {
    private Color foregroundColor;
    private Color backgroundColor;
    private int fontType;

    public TextAttributes() {}

    /**
     * Drops effectColor and effectType, which the platform's TextAttributes keeps for underline or
     * box effects.
     */
    public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, Object effectType, int fontType) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.fontType = fontType;
    }

    public Color getForegroundColor() { return foregroundColor; }
    public void setForegroundColor(Color c) { foregroundColor = c; }
    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color c) { backgroundColor = c; }
    public int getFontType() { return fontType; }
    public void setFontType(int fontType) { this.fontType = fontType; }
}
