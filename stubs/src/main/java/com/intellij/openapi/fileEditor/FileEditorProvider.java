// Stand-in for the IntelliJ Platform: makes file editors for the files it accepts (fileEditorProvider extension).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProvider {
    boolean accept(Project project, VirtualFile file);

    FileEditor createEditor(Project project, VirtualFile file);

    String getEditorTypeId();

    FileEditorPolicy getPolicy();

    /** The editor state saved in the workspace (under [sourceElement]). */
    default FileEditorState readState(org.jdom.Element sourceElement, Project project, VirtualFile file) { return FileEditorState.INSTANCE; }

    default void writeState(FileEditorState state, Project project, org.jdom.Element targetElement) {}

    default void disposeEditor(FileEditor editor) {
        com.intellij.openapi.util.Disposer.dispose(editor);
    }
}
