// Stand-in for the IntelliJ Platform: how serious a highlighted problem is.
package com.intellij.lang.annotation;

/**
 * Unlike the platform's class, this one does not implement Comparable.
 */
public final class HighlightSeverity {
    public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

    public final String myName;
    public final int myVal;

    public HighlightSeverity(String name, int val) {
        this.myName = name;
        this.myVal = val;
    }

    @Override public String toString() { return myName; }
}
