// Stand-in for the IntelliJ Platform: whether a highlighter covers exactly its range or whole lines.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }
