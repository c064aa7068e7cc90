// Stand-in for the IntelliJ Platform: hears that the global colour scheme changed.
package com.intellij.openapi.editor.colors;

public interface EditorColorsListener {
    void globalSchemeChange(EditorColorsScheme scheme);
}
