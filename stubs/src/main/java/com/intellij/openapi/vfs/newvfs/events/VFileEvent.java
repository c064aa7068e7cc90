// Stand-in for the IntelliJ Platform: one change of a file.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
    private final Object requestor;
    private final boolean fromRefresh;

    protected VFileEvent(Object requestor, boolean isFromRefresh) {
        this.requestor = requestor;
        this.fromRefresh = isFromRefresh;
    }

    public abstract VirtualFile getFile();

    public Object getRequestor() { return requestor; }

    /** True when the change was found on the disk, not made through the file system. */
    public boolean isFromRefresh() { return fromRefresh; }
}
