// Stand-in for the IntelliJ Platform: a position as shown (visual lines skip folded ones).
package com.intellij.openapi.editor;

public final class VisualPosition {
    public final int line;
    public final int column;

    public VisualPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    @Override public String toString() { return "VisualPosition(" + line + ":" + column + ")"; }
}
