// Stand-in for the IntelliJ Platform: a text editor over a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.awt.Point;

public interface Editor extends UserDataHolder {
    Document getDocument();
    Project getProject();
    VirtualFile getVirtualFile();
    boolean isViewer();
    boolean isDisposed();
    JComponent getComponent();
    JComponent getContentComponent();
    CaretModel getCaretModel();
    SelectionModel getSelectionModel();
    FoldingModel getFoldingModel();
    InlayModel getInlayModel();
    MarkupModel getMarkupModel();
    int getLineHeight();
    LogicalPosition offsetToLogicalPosition(int offset);
    int logicalPositionToOffset(LogicalPosition pos);
    ScrollingModel getScrollingModel();
    EditorSettings getSettings();
    EditorColorsScheme getColorsScheme();
    EditorGutter getGutter();
    EditorKind getEditorKind();
    /** Top left of where [offset] is drawn in the content component. */
    Point offsetToXY(int offset);
}
