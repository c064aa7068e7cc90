// Stand-in for the IntelliJ Platform: a highlighted range of an editor's markup model.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
    int getLayer();
    HighlighterTargetArea getTargetArea();
    TextAttributes getTextAttributes(Object scheme);
    GutterIconRenderer getGutterIconRenderer();
    void setGutterIconRenderer(GutterIconRenderer renderer);
    LineMarkerRenderer getLineMarkerRenderer();
    void setLineMarkerRenderer(LineMarkerRenderer renderer);
    CustomHighlighterRenderer getCustomRenderer();
    void setCustomRenderer(CustomHighlighterRenderer renderer);
}
