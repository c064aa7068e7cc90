// Stand-in for the IntelliJ Platform: a mouse event in an editor, with the text position under it.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class EditorMouseEvent extends EventObject {
    private final MouseEvent mouseEvent;
    private final EditorMouseEventArea area;
    private final LogicalPosition logicalPosition;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent, EditorMouseEventArea area, LogicalPosition logicalPosition) {
        super(editor);
        this.mouseEvent = mouseEvent;
        this.area = area;
        this.logicalPosition = logicalPosition;
    }

    public Editor getEditor() { return (Editor) getSource(); }
    public MouseEvent getMouseEvent() { return mouseEvent; }
    public EditorMouseEventArea getArea() { return area; }
    public LogicalPosition getLogicalPosition() { return logicalPosition; }
}
