// Stand-in for the IntelliJ Platform: an editor's (or document's) highlighters.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;

public interface MarkupModel {
    Document getDocument();

    RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes, HighlighterTargetArea targetArea);

    RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes textAttributes);

    void removeHighlighter(RangeHighlighter highlighter);

    void removeAllHighlighters();

    RangeHighlighter[] getAllHighlighters();
}
