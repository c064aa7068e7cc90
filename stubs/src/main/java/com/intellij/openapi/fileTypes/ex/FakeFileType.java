// Stand-in for the IntelliJ Platform: a file type that claims files by looking at them, not by their extension.
package com.intellij.openapi.fileTypes.ex;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FakeFileType implements FileType {
    public abstract boolean isMyFileType(VirtualFile file);

    @Override public String getDefaultExtension() { return ""; }

    @Override public boolean isBinary() { return true; }
}
