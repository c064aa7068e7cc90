// Stand-in for the IntelliJ Platform: the base of the file-document manager; its key lets a non-physical file's document be saved.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Key;

public abstract class FileDocumentManagerBase extends FileDocumentManager {
    public static final Key<Boolean> TRACK_NON_PHYSICAL = Key.create("TRACK_NON_PHYSICAL");
}
