// Stand-in for the IntelliJ Platform: a separator line (with optional text) above a list popup item.
package com.intellij.openapi.ui.popup;

public class ListSeparator {
    private final String text;

    public ListSeparator() { this(""); }

    public ListSeparator(String text) { this.text = text; }

    public String getText() { return text; }
}
