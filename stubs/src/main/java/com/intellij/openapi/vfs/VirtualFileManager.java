// Stand-in for the IntelliJ Platform: finds file systems by protocol and files by URL; the topic of file changes.
package com.intellij.openapi.vfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualFileManager {
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();
    /** File changes, published on the application bus (and so to open projects). */
    public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListener> VFS_CHANGES =
        new com.intellij.util.messages.Topic<>("VFS changes", com.intellij.openapi.vfs.newvfs.BulkFileListener.class,
            com.intellij.util.messages.Topic.BroadcastDirection.TO_CHILDREN);
    private final Map<String, VirtualFileSystem> systems = new ConcurrentHashMap<>();

    public static VirtualFileManager getInstance() { return INSTANCE; }

    /** The stand-in host registers the local file system and the plug-in's own ones here. */
    public void registerFileSystem(VirtualFileSystem fs) { systems.put(fs.getProtocol(), fs); }

    public VirtualFileSystem getFileSystem(String protocol) {
        if (LocalFileSystem.PROTOCOL.equals(protocol)) return LocalFileSystem.getInstance();
        return systems.get(protocol);
    }

    public VirtualFile findFileByUrl(String url) {
        int sep = url.indexOf("://");
        if (sep < 0) return null;
        VirtualFileSystem fs = getFileSystem(url.substring(0, sep));
        return fs == null ? null : fs.findFileByPath(url.substring(sep + 3));
    }

    public VirtualFile refreshAndFindFileByUrl(String url) {
        int sep = url.indexOf("://");
        if (sep < 0) return null;
        VirtualFileSystem fs = getFileSystem(url.substring(0, sep));
        return fs == null ? null : fs.refreshAndFindFileByPath(url.substring(sep + 3));
    }
}
