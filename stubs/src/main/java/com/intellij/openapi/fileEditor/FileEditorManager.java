// Stand-in for the IntelliJ Platform: a project's open editor tabs.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    public abstract FileEditor[] openFile(VirtualFile file, boolean focusEditor);

    /** Opens the descriptor's file and puts the caret of its text editor where the descriptor points. */
    public List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
        for (FileEditor e : editors) {
            if (e instanceof TextEditor text) {
                descriptor.navigateIn(text.getEditor());
                break;
            }
        }
        return List.of(editors);
    }

    public abstract void closeFile(VirtualFile file);

    public abstract VirtualFile[] getOpenFiles();

    public abstract boolean isFileOpen(VirtualFile file);

    public abstract VirtualFile[] getSelectedFiles();

    public abstract FileEditor getSelectedEditor();

    public abstract FileEditor getSelectedEditor(VirtualFile file);

    public abstract Editor getSelectedTextEditor();

    public abstract FileEditor[] getEditors(VirtualFile file);

    public abstract FileEditor[] getAllEditors();

    /** Every editor open for [file]. */
    public FileEditor[] getAllEditors(VirtualFile file) { return getEditors(file); }

    public abstract Project getProject();
}
