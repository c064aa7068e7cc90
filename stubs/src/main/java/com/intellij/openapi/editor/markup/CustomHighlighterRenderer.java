// Stand-in for the IntelliJ Platform: paints a highlighter over the text area.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

import java.awt.Graphics;

public interface CustomHighlighterRenderer {
    void paint(Editor editor, RangeHighlighter highlighter, Graphics g);
}
