// Stand-in for the IntelliJ Platform: a highlighter of a MarkupModelEx.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.RangeHighlighter;

public interface RangeHighlighterEx extends RangeHighlighter {
}
