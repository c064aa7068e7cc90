// Stand-in for the IntelliJ Platform: a gutter mark renderer that says where in the gutter it paints.
package com.intellij.openapi.editor.markup;

public interface LineMarkerRendererEx extends LineMarkerRenderer {
    enum Position { LEFT, RIGHT, CUSTOM }

    Position getPosition();
}
