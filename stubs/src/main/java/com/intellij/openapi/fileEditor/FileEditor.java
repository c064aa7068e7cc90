// Stand-in for the IntelliJ Platform: an editor tab's content for a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.beans.PropertyChangeListener;

public interface FileEditor extends UserDataHolder, Disposable {
    JComponent getComponent();

    JComponent getPreferredFocusedComponent();

    String getName();

    void setState(FileEditorState state);

    boolean isModified();

    boolean isValid();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    default VirtualFile getFile() { return null; }

    default FileEditorState getState(FileEditorStateLevel level) { return FileEditorState.INSTANCE; }

    default void selectNotify() {}

    default void deselectNotify() {}

    /** [exactState]: restore it even where the editor would round it (e.g. the caret to a visible line). */
    default void setState(FileEditorState state, boolean exactState) { setState(state); }

    default com.intellij.codeHighlighting.BackgroundEditorHighlighter getBackgroundHighlighter() { return null; }

    default FileEditorLocation getCurrentLocation() { return null; }

    default com.intellij.ide.structureView.StructureViewBuilder getStructureViewBuilder() { return null; }

    /** Files to refresh from disk when the editor is selected. */
    default java.util.List<VirtualFile> getFilesToRefresh() { return java.util.List.of(); }

    /** Actions shown on the editor's tab. */
    default com.intellij.openapi.actionSystem.ActionGroup getTabActions() { return null; }
}
