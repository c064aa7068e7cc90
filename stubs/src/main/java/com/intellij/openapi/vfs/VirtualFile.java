// Stand-in for the IntelliJ Platform: a file or folder in some virtual file system.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
    public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

    private Charset charset;

    public abstract String getName();

    public abstract VirtualFileSystem getFileSystem();

    public abstract String getPath();

    public abstract boolean isWritable();

    public abstract boolean isDirectory();

    public abstract boolean isValid();

    public abstract VirtualFile getParent();

    public abstract VirtualFile[] getChildren();

    public abstract OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException;

    public abstract byte[] contentsToByteArray() throws IOException;

    public abstract long getTimeStamp();

    public abstract long getLength();

    public abstract void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable);

    public abstract InputStream getInputStream() throws IOException;

    public void refresh(boolean asynchronous, boolean recursive) {
        refresh(asynchronous, recursive, null);
    }

    public long getModificationStamp() { return getTimeStamp(); }

    public String getUrl() { return getFileSystem().getProtocol() + "://" + getPath(); }

    public String getPresentableName() { return getName(); }

    public String getPresentableUrl() { return getPath(); }

    public String getCanonicalPath() { return getPath(); }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public boolean exists() { return isValid(); }

    public boolean isInLocalFileSystem() { return getFileSystem() instanceof LocalFileSystem; }

    public FileType getFileType() { return FileTypeManager.getInstance().getFileTypeByFile(this); }

    /**
     * With no charset set this falls back to UTF-8, where the platform falls back to the IDE's
     * default encoding.
     */
    public Charset getCharset() { return charset != null ? charset : StandardCharsets.UTF_8; }

    public void setCharset(Charset charset) { this.charset = charset; }

    public final OutputStream getOutputStream(Object requestor) throws IOException {
        return getOutputStream(requestor, -1, -1);
    }

    public void setBinaryContent(byte[] content) throws IOException {
        try (OutputStream out = getOutputStream(this)) {
            out.write(content);
        }
    }

    public VirtualFile findChild(String name) {
        for (VirtualFile child : getChildren()) {
            if (child.getName().equals(name)) return child;
        }
        return null;
    }

    public VirtualFile findFileByRelativePath(String relativePath) {
        VirtualFile current = this;
        for (String part : relativePath.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            current = part.equals("..") ? current.getParent() : current.findChild(part);
            if (current == null) return null;
        }
        return current;
    }

    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        return getFileSystem().createChildFile(requestor, this, name);
    }

    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        return getFileSystem().createChildDirectory(requestor, this, name);
    }

    public void delete(Object requestor) throws IOException {
        getFileSystem().deleteFile(requestor, this);
    }

    public Path toNioPath() {
        throw new UnsupportedOperationException("Not a local file: " + getUrl());
    }

    @Override
    public String toString() { return getUrl(); }
}
