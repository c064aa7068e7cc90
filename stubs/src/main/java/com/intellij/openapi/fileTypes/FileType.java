// Stand-in for the IntelliJ Platform: the kind of a file (found by its name's extension).
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
    String getName();

    String getDescription();

    String getDefaultExtension();

    Icon getIcon();

    default boolean isBinary() { return false; }

    default boolean isReadOnly() { return false; }
}
