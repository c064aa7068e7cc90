// Stand-in for the IntelliJ Platform: a file system reached by a URL protocol.
package com.intellij.openapi.vfs;

import java.io.IOException;

public abstract class VirtualFileSystem {
    public abstract String getProtocol();

    public abstract VirtualFile findFileByPath(String path);

    public abstract void refresh(boolean asynchronous);

    public abstract VirtualFile refreshAndFindFileByPath(String path);

    /**
     * Abstract in the platform; this stub reports every file system as read-only unless a subclass
     * overrides it.
     */
    public boolean isReadOnly() { return true; }

    /**
     * Unlike the platform, which also rejects a backslash, this stub accepts any name that is
     * non-empty and has no '/'.
     */
    public boolean isValidName(String name) { return !name.isEmpty() && name.indexOf('/') < 0; }

    /**
     * This and the file operations below always throw here, while in the platform they are
     * abstract and each file system supplies them.
     */
    public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
        throw new IOException(getProtocol() + " cannot create files");
    }

    public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
        throw new IOException(getProtocol() + " cannot create folders");
    }

    public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
        throw new IOException(getProtocol() + " cannot delete files");
    }

    public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
        throw new IOException(getProtocol() + " cannot rename files");
    }

    public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
        throw new IOException(getProtocol() + " cannot move files");
    }

    public VirtualFile copyFile(Object requestor, VirtualFile vFile, VirtualFile newParent, String copyName) throws IOException {
        throw new IOException(getProtocol() + " cannot copy files");
    }
}
