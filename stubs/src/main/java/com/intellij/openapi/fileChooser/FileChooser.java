// Stand-in for the IntelliJ Platform: a file chooser; prints its title and takes the queued answer as the path.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.HostQuestions;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.util.List;

public final class FileChooser {
    private FileChooser() {}

    /** The chosen file (a path, relative ones against the project folder); null when cancelled or not selectable. */
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        // toSelect is never used here, while the platform's dialog opens with that file selected.
        String answer = HostQuestions.ask("choose file", descriptor.getTitle(), descriptor.getDescription(), List.of());
        if (answer == null) return null;
        Path path = Path.of(answer);
        if (!path.isAbsolute() && project != null && project.getBasePath() != null) path = Path.of(project.getBasePath()).resolve(path);
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
        return descriptor.isFileSelectable(file) ? file : null;
    }
}
