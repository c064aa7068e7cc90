// Stand-in for the IntelliJ Platform: what a file chooser may pick.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private final boolean chooseMultiple;
    private String title = "Choose File";
    private String description;

    /**
     * The three jar flags are ignored here, so archives are judged only as plain files, unlike the
     * platform's descriptor, which keeps them.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                                 boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseMultiple = chooseMultiple;
    }

    public boolean isChooseFiles() { return chooseFiles; }
    public boolean isChooseFolders() { return chooseFolders; }
    public boolean isChooseMultiple() { return chooseMultiple; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public FileChooserDescriptor withTitle(String title) { this.title = title; return this; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public FileChooserDescriptor withDescription(String description) { this.description = description; return this; }

    public boolean isFileSelectable(VirtualFile file) {
        return file != null && (file.isDirectory() ? chooseFolders : chooseFiles);
    }
}
