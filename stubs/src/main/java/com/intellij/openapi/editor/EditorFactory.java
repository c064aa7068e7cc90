// Stand-in for the IntelliJ Platform: creates documents and editors.
package com.intellij.openapi.editor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class EditorFactory {
    public static EditorFactory getInstance() {
        return ApplicationManager.getApplication().getService(EditorFactory.class);
    }

    public abstract Document createDocument(CharSequence text);

    public abstract Editor createEditor(Document document);

    public abstract Editor createEditor(Document document, Project project);

    public abstract Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer);

    public abstract Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer, EditorKind kind);

    public abstract Editor createViewer(Document document);

    public abstract Editor createViewer(Document document, Project project);

    public abstract void releaseEditor(Editor editor);

    public abstract Editor[] getAllEditors();

    public abstract Editor[] getEditors(Document document);

    /** Tells [listener] of editors created or released until [parentDisposable] is disposed. */
    public abstract void addEditorFactoryListener(com.intellij.openapi.editor.event.EditorFactoryListener listener, com.intellij.openapi.Disposable parentDisposable);
}
