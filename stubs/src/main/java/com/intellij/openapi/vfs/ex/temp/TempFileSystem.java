// Stand-in for the IntelliJ Platform: a file system whose files live in memory (protocol "temp"); subclasses find them.
package com.intellij.openapi.vfs.ex.temp;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public abstract class TempFileSystem extends VirtualFileSystem {
    @Override public String getProtocol() { return "temp"; }

    /** Nothing on disk to look at again. */
    @Override public void refresh(boolean asynchronous) {}

    @Override public VirtualFile refreshAndFindFileByPath(String path) { return findFileByPath(path); }

    public boolean isWritable(VirtualFile file) { return file.isWritable(); }

    @Override public boolean isReadOnly() { return false; }
}
