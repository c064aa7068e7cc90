// Stand-in for the IntelliJ Platform: the editor's wider interface (scroll pane, gutter component).
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

import javax.swing.JScrollPane;

public interface EditorEx extends Editor {
    JScrollPane getScrollPane();

    EditorGutterComponentEx getGutterComponentEx();

    /** The highlighters of the editor's document shown in this editor (breakpoints among them). */
    MarkupModelEx getFilteredDocumentMarkupModel();
}
