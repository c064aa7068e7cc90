// Stand-in for the IntelliJ Platform: the style and colour of a text fragment in a tree or list.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
    public static final int STYLE_PLAIN = 0;
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
    public static final int STYLE_ITALIC = 2;
    /**
     * A fixed Color.GRAY here, while the platform uses the theme's inactive text colour.
     */
    public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
    public static final SimpleTextAttributes GRAYED_ITALIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, Color.GRAY);
    public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);

    private final int style;
    private final Color fgColor;

    public SimpleTextAttributes(int style, Color fgColor) {
        this.style = style;
        this.fgColor = fgColor;
    }

    public int getStyle() { return style; }

    public Color getFgColor() { return fgColor; }
}
