// Stand-in for the IntelliJ Platform: a half-open range of offsets.
package com.intellij.openapi.util;

public class TextRange {
    private final int startOffset;
    private final int endOffset;

    public TextRange(int startOffset, int endOffset) {
        if (startOffset > endOffset) throw new IllegalArgumentException("Invalid range " + startOffset + ".." + endOffset);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public static TextRange create(int startOffset, int endOffset) { return new TextRange(startOffset, endOffset); }

    public int getStartOffset() { return startOffset; }
    public int getEndOffset() { return endOffset; }
    public int getLength() { return endOffset - startOffset; }
    public boolean isEmpty() { return startOffset == endOffset; }
    public boolean contains(int offset) { return startOffset <= offset && offset < endOffset; }
    public boolean containsOffset(int offset) { return startOffset <= offset && offset <= endOffset; }
    public String substring(String s) { return s.substring(startOffset, endOffset); }

    @Override public boolean equals(Object o) {
        return o instanceof TextRange r && r.startOffset == startOffset && r.endOffset == endOffset;
    }

    @Override public int hashCode() { return startOffset * 31 + endOffset; }

    @Override public String toString() { return "(" + startOffset + "," + endOffset + ")"; }
}
