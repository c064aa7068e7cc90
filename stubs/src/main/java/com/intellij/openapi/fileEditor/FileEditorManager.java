// Stand-in for the IntelliJ Platform: a project's open editor tabs.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    public abstract FileEditor[] openFile(VirtualFile file, boolean focusEditor);

    public abstract void closeFile(VirtualFile file);

    public abstract VirtualFile[] getOpenFiles();

    public abstract boolean isFileOpen(VirtualFile file);

    public abstract VirtualFile[] getSelectedFiles();

    public abstract FileEditor getSelectedEditor();

    public abstract FileEditor getSelectedEditor(VirtualFile file);

    public abstract Editor getSelectedTextEditor();

    public abstract FileEditor[] getEditors(VirtualFile file);

    public abstract FileEditor[] getAllEditors();

    public abstract Project getProject();
}
