// Stand-in for the IntelliJ Platform: finding virtual files for paths on disk.
package com.intellij.openapi.vfs;

import java.nio.file.Path;

public final class VfsUtil {
    private VfsUtil() {}

    /** The file at [file] on disk, or null when there is none. */
    public static VirtualFile findFile(Path file, boolean refreshIfNeeded) {
        LocalFileSystem fs = LocalFileSystem.getInstance();
        // refreshIfNeeded changes nothing here, because both branches read the disk directly.
        return refreshIfNeeded ? fs.refreshAndFindFileByNioFile(file) : fs.findFileByNioFile(file);
    }
}
