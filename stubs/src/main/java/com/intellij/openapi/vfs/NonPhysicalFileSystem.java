// Stand-in for the IntelliJ Platform: marks a file system that is not on the disk.
package com.intellij.openapi.vfs;

public interface NonPhysicalFileSystem {
}
