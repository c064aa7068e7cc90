// Stand-in for the IntelliJ Platform: a file that lives only in memory, with text content.
package com.intellij.testFramework;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LightVirtualFile extends VirtualFile {
    private String name;
    private FileType fileType;
    private CharSequence content;
    private boolean writable = true;
    private boolean valid = true;
    /**
     * Starts from the wall clock here, while the platform's light files take their first stamp
     * from LocalTimeCounter.
     */
    private long modificationStamp = System.currentTimeMillis();
    private VirtualFile originalFile;

    public LightVirtualFile() { this(""); }

    public LightVirtualFile(String name) { this(name, ""); }

    public LightVirtualFile(String name, CharSequence content) { this(name, null, content); }

    public LightVirtualFile(String name, FileType fileType, CharSequence content) {
        this.name = name;
        this.fileType = fileType;
        this.content = content;
    }

    public CharSequence getContent() { return content; }

    public void setContent(Object requestor, CharSequence content, boolean fireEvent) {
        this.content = content;
        modificationStamp++;
    }

    public void setFileType(FileType fileType) { this.fileType = fileType; }

    public void setWritable(boolean writable) { this.writable = writable; }

    public void setValid(boolean valid) { this.valid = valid; }

    public void setOriginalFile(VirtualFile originalFile) { this.originalFile = originalFile; }

    public VirtualFile getOriginalFile() { return originalFile; }

    public void rename(Object requestor, String newName) { this.name = newName; }

    @Override public FileType getFileType() {
        return fileType != null ? fileType : FileTypeManager.getInstance().getFileTypeByFileName(name);
    }

    @Override public String getName() { return name; }

    /** The language of the file type, null for a type without one. */
    public Language getLanguage() { return fileType instanceof LanguageFileType l ? l.getLanguage() : null; }

    @Override public VirtualFileSystem getFileSystem() { return LightFileSystem.INSTANCE; }

    @Override public String getPath() { return "/" + name; }

    @Override public boolean isWritable() { return writable; }

    @Override public boolean isDirectory() { return false; }

    @Override public boolean isValid() { return valid; }

    @Override public VirtualFile getParent() { return null; }

    @Override public VirtualFile[] getChildren() { return EMPTY_ARRAY; }

    @Override
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        return new ByteArrayOutputStream() {
            @Override public void close() {
                content = new String(toByteArray(), getCharset());
                modificationStamp = newModificationStamp > 0 ? newModificationStamp : modificationStamp + 1;
            }
        };
    }

    @Override public byte[] contentsToByteArray() { return content.toString().getBytes(getCharset()); }

    @Override public long getTimeStamp() { return 0; }

    @Override public long getModificationStamp() { return modificationStamp; }

    @Override public long getLength() { return contentsToByteArray().length; }

    @Override public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        if (postRunnable != null) postRunnable.run();
    }

    @Override public InputStream getInputStream() { return new ByteArrayInputStream(contentsToByteArray()); }

    private static final class LightFileSystem extends VirtualFileSystem {
        static final LightFileSystem INSTANCE = new LightFileSystem();

        @Override public String getProtocol() { return "mock"; }
        @Override public VirtualFile findFileByPath(String path) { return null; }
        @Override public void refresh(boolean asynchronous) {}
        @Override public VirtualFile refreshAndFindFileByPath(String path) { return null; }
    }
}
