// Stand-in for the IntelliJ Platform: the gutter as a Swing component.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorGutter;

import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
    /** X of the line between the gutter's icon area and its fold/marker strip. */
    public abstract int getWhitespaceSeparatorOffset();
}
