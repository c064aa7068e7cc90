// Stand-in for the IntelliJ Platform: a colour scheme of the editor (colours, text styles, font).
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

public interface EditorColorsScheme {
    String getName();

    Color getDefaultBackground();

    Color getDefaultForeground();

    Color getColor(ColorKey key);

    void setColor(ColorKey key, Color color);

    TextAttributes getAttributes(TextAttributesKey key);

    String getEditorFontName();

    int getEditorFontSize();

    default Font getFont(EditorFontType type) { return new Font(getEditorFontName(), type.getStyle(), getEditorFontSize()); }
}
