// Stand-in for the IntelliJ Platform: the common file chooser descriptors.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

public final class FileChooserDescriptorFactory {
    private FileChooserDescriptorFactory() {}

    public static FileChooserDescriptor createSingleFileDescriptor() { return new FileChooserDescriptor(true, false, false, false, false, false); }

    /** One file with this extension (any case). */
    public static FileChooserDescriptor createSingleFileDescriptor(String extension) {
        return new FileChooserDescriptor(true, false, false, false, false, false) {
            @Override public boolean isFileSelectable(VirtualFile file) {
                return super.isFileSelectable(file) && extension.equalsIgnoreCase(file.getExtension());
            }
        };
    }

    public static FileChooserDescriptor createSingleFileNoJarsDescriptor() { return new FileChooserDescriptor(true, false, false, false, false, false); }

    public static FileChooserDescriptor createSingleFolderDescriptor() { return new FileChooserDescriptor(false, true, false, false, false, false); }
}
