// Stand-in for the IntelliJ Platform: the disk as a virtual file system (over java.nio).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem extends VirtualFileSystem {
    public static final String PROTOCOL = "file";
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private final Map<Path, LocalVirtualFile> files = new ConcurrentHashMap<>();

    protected LocalFileSystem() {}

    public static LocalFileSystem getInstance() { return INSTANCE; }

    @Override public String getProtocol() { return PROTOCOL; }

    @Override public boolean isReadOnly() { return false; }

    @Override
    public VirtualFile findFileByPath(String path) {
        if (path == null || path.isEmpty()) return null;
        return findFileByNioFile(Paths.get(path));
    }

    /**
     * No refresh happens first; the disk is read at once, just as in findFileByPath.
     */
    @Override
    public VirtualFile refreshAndFindFileByPath(String path) { return findFileByPath(path); }

    /** Finds the known files whose disk time changed since last seen; VFS_CHANGES hears of each. */
    @Override public void refresh(boolean asynchronous) {
        // Runs on the calling thread whatever asynchronous says, and looks only for content
        // changes of files already handed out; the platform can refresh in the background and also
        // reports created and deleted files.
        for (LocalVirtualFile f : files.values()) if (f.isValid()) f.refresh(asynchronous, false, null);
    }

    public VirtualFile findFileByIoFile(File file) { return findFileByNioFile(file.toPath()); }

    public VirtualFile refreshAndFindFileByIoFile(File file) { return findFileByIoFile(file); }

    public VirtualFile findFileByNioFile(Path path) {
        Path p = path.toAbsolutePath().normalize();
        if (!Files.exists(p)) return null;
        return fileFor(p);
    }

    public VirtualFile refreshAndFindFileByNioFile(Path path) { return findFileByNioFile(path); }

    LocalVirtualFile fileFor(Path p) {
        return files.computeIfAbsent(p, key -> new LocalVirtualFile(this, key));
    }

    @Override
    public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
        Path p = Files.createFile(vDir.toNioPath().resolve(fileName));
        return fileFor(p.toAbsolutePath().normalize());
    }

    @Override
    public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
        Path p = Files.createDirectory(vDir.toNioPath().resolve(dirName));
        return fileFor(p.toAbsolutePath().normalize());
    }

    /**
     * Deleting, creating, moving and renaming here publish no event on VFS_CHANGES, while the
     * platform publishes one for each.
     */
    @Override
    public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
        Path p = vFile.toNioPath();
        if (Files.isDirectory(p)) {
            try (var walk = Files.walk(p)) {
                for (Path q : walk.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(q);
            }
        } else {
            Files.delete(p);
        }
        files.keySet().removeIf(k -> k.startsWith(p));
    }

    @Override
    public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
        moveTo(vFile, vFile.toNioPath().resolveSibling(newName));
    }

    @Override
    public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
        moveTo(vFile, newParent.toNioPath().resolve(vFile.getName()));
    }

    private void moveTo(VirtualFile vFile, Path target) throws IOException {
        Path from = vFile.toNioPath();
        Files.move(from, target);
        files.remove(from);
        LocalVirtualFile lf = (LocalVirtualFile) vFile;
        lf.path = target.toAbsolutePath().normalize();
        files.put(lf.path, lf);
    }

    @Override
    public VirtualFile copyFile(Object requestor, VirtualFile vFile, VirtualFile newParent, String copyName) throws IOException {
        Path target = newParent.toNioPath().resolve(copyName);
        Files.copy(vFile.toNioPath(), target, StandardCopyOption.REPLACE_EXISTING);
        return fileFor(target.toAbsolutePath().normalize());
    }
}
