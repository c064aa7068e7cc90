// Stand-in for the IntelliJ Platform: one document per file; saves documents to their files.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileDocumentManager {
    public static FileDocumentManager getInstance() {
        return ApplicationManager.getApplication().getService(FileDocumentManager.class);
    }

    public abstract Document getDocument(VirtualFile file);

    public abstract Document getCachedDocument(VirtualFile file);

    public abstract VirtualFile getFile(Document document);

    public abstract void saveDocument(Document document);

    public abstract void saveAllDocuments();

    public abstract boolean isDocumentUnsaved(Document document);

    public abstract boolean isFileModified(VirtualFile file);

    public abstract Document[] getUnsavedDocuments();

    public abstract void reloadFromDisk(Document document);
}
