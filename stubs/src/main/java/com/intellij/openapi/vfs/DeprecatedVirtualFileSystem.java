// Stand-in for the IntelliJ Platform: base for plug-in file systems.
package com.intellij.openapi.vfs;

public abstract class DeprecatedVirtualFileSystem extends VirtualFileSystem {
}
