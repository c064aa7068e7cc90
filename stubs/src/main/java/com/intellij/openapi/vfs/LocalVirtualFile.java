// Stand-in for the IntelliJ Platform: a file on the disk seen through the local file system.
package com.intellij.openapi.vfs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class LocalVirtualFile extends VirtualFile {
    private final LocalFileSystem fs;
    volatile Path path;
    private volatile long modificationStamp = 1;
    /** The disk's modification time as last seen, so refresh() can tell a change made outside. */
    private volatile long knownTimeStamp;

    LocalVirtualFile(LocalFileSystem fs, Path path) {
        this.fs = fs;
        this.path = path;
        this.knownTimeStamp = getTimeStamp();
    }

    /** Tells the VFS_CHANGES listeners that the content changed. */
    private void contentChanged(Object requestor, long oldStamp, boolean fromRefresh) {
        // Only after() reaches the listeners here; the platform also calls before() on them ahead
        // of the change.
        com.intellij.openapi.application.Application app = com.intellij.openapi.application.ApplicationManager.getApplication();
        if (app == null || app.isDisposed()) return;
        app.getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES)
            .after(List.of(new com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent(requestor, this, oldStamp, modificationStamp, fromRefresh)));
    }

    @Override public String getName() {
        Path name = path.getFileName();
        return name == null ? "/" : name.toString();
    }

    @Override public VirtualFileSystem getFileSystem() { return fs; }

    @Override public String getPath() { return path.toString().replace('\\', '/'); }

    @Override public boolean isWritable() { return Files.isWritable(path); }

    @Override public boolean isDirectory() { return Files.isDirectory(path); }

    /**
     * The disk is asked on each call, so a file deleted and made again counts as valid again; the
     * platform's file stays invalid once deleted.
     */
    @Override public boolean isValid() { return Files.exists(path); }

    @Override public VirtualFile getParent() {
        Path parent = path.getParent();
        return parent == null ? null : fs.fileFor(parent);
    }

    @Override public VirtualFile[] getChildren() {
        if (!Files.isDirectory(path)) return EMPTY_ARRAY;
        List<VirtualFile> result = new ArrayList<>();
        try (Stream<Path> list = Files.list(path)) {
            list.sorted().forEach(p -> result.add(fs.fileFor(p)));
        } catch (IOException e) {
            return EMPTY_ARRAY;
        }
        return result.toArray(EMPTY_ARRAY);
    }

    @Override
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override public void close() throws IOException {
                if (closed) return;
                closed = true;
                Files.write(path, toByteArray());
                long oldStamp = modificationStamp;
                modificationStamp = newModificationStamp > 0 ? newModificationStamp : modificationStamp + 1;
                if (newTimeStamp > 0) Files.setLastModifiedTime(path, java.nio.file.attribute.FileTime.fromMillis(newTimeStamp));
                knownTimeStamp = getTimeStamp();
                contentChanged(requestor, oldStamp, false);
            }
        };
    }

    @Override public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(path); }

    @Override public long getTimeStamp() {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override public long getModificationStamp() { return modificationStamp; }

    @Override public long getLength() {
        try {
            return Files.size(path);
        } catch (IOException e) {
            return 0;
        }
    }

    /** A file whose disk time changed since last seen gets a new modification stamp, and listeners hear of it. */
    @Override public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        // The asynchronous and recursive flags are ignored: the check runs at once, looks only at
        // this file and never at a folder's children, unlike the platform.
        long now = getTimeStamp();
        if (!Files.isDirectory(path) && now != knownTimeStamp) {
            knownTimeStamp = now;
            long oldStamp = modificationStamp;
            modificationStamp++;
            contentChanged(null, oldStamp, true);
        }
        if (postRunnable != null) postRunnable.run();
    }

    @Override public InputStream getInputStream() throws IOException { return Files.newInputStream(path); }

    @Override public Path toNioPath() { return path; }

    @Override public String getUrl() { return LocalFileSystem.PROTOCOL + "://" + getPath(); }
}
