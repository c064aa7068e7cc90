// Stand-in for the IntelliJ Platform: the order highlighters are drawn in.
package com.intellij.openapi.editor.markup;

public final class HighlighterLayer {
    public static final int CARET_ROW = 1000;
    public static final int SYNTAX = 1000;
    public static final int ADDITIONAL_SYNTAX = 2000;
    public static final int WARNING = 4000;
    public static final int ERROR = 5000;
    public static final int SELECTION = 6000;
    public static final int FIRST = 0;
    public static final int LAST = SELECTION;

    private HighlighterLayer() {}
}
