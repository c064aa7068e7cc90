// Stand-in for the IntelliJ Platform: file types by extension (plain text ones built in, the plug-in's from plugin.xml).
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();
    private final Map<String, FileType> byExtension = new ConcurrentHashMap<>();

    protected FileTypeManager() {
        // Every extension listed here maps to plain text, while the IDE gives some of them, such
        // as xml and html, file types of their own.
        for (String ext : new String[]{"txt", "log", "md", "py", "json", "csv", "xml", "html", "ini", "cfg", "toml", "yaml", "yml", "sh", "kt", "java"}) {
            byExtension.put(ext, PlainTextFileType.INSTANCE);
        }
        // The bundled notebooks module's Jupyter notebook type: JSON text.
        byExtension.put("ipynb", new FileType() {
            @Override public String getName() { return "Jupyter"; }
            @Override public String getDescription() { return "Jupyter notebook"; }
            @Override public String getDefaultExtension() { return "ipynb"; }
            @Override public javax.swing.Icon getIcon() { return null; }
        });
    }

    public static FileTypeManager getInstance() { return INSTANCE; }

    /** The stand-in host registers plugin.xml file types here. */
    public void registerFileType(FileType type, String... extensions) {
        for (String ext : extensions) byExtension.put(ext.toLowerCase(Locale.ROOT), type);
    }

    public FileType getFileTypeByExtension(String extension) {
        FileType t = byExtension.get(extension.toLowerCase(Locale.ROOT));
        return t != null ? t : UnknownFileType.INSTANCE;
    }

    public FileType getFileTypeByFileName(String fileName) {
        // Only the text after the last dot counts here; the IDE also matches whole file names and
        // name patterns.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? UnknownFileType.INSTANCE : getFileTypeByExtension(fileName.substring(dot + 1));
    }

    public FileType getFileTypeByFile(VirtualFile file) {
        return file.isDirectory() ? UnknownFileType.INSTANCE : getFileTypeByFileName(file.getName());
    }
}
