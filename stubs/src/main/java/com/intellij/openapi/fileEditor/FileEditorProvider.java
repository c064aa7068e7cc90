// Stand-in for the IntelliJ Platform: makes file editors for the files it accepts (fileEditorProvider extension).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProvider {
    boolean accept(Project project, VirtualFile file);

    FileEditor createEditor(Project project, VirtualFile file);

    String getEditorTypeId();

    FileEditorPolicy getPolicy();

    default void disposeEditor(FileEditor editor) {
        com.intellij.openapi.util.Disposer.dispose(editor);
    }
}
