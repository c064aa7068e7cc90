/*
 * Puts one remote file or directory into the project-view tree and makes its label. A directory's
 * children come from remoteChildren each time the tree asks for them, and it always shows an
 * expander. A file is a leaf, and opening it hands it to RemoteFileTransfers.open. The label has
 * an icon, the name and a suffix taken from the file's uploadState. contains lets the tree find a
 * file below this node by server id and path prefix.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile
import ru.sydevex.jupyter.remote.UploadState

/** A node in the "Remote Files" tree showing one [RemoteJupyterVirtualFile]. */
internal class RemoteFileNode(
    project: Project,
    file: RemoteJupyterVirtualFile,
    settings: ViewSettings,
) : ProjectViewNode<RemoteJupyterVirtualFile>(project, file, settings) {

    /**
     * project!! assumes the node was built with a project, and the same is assumed again in
     * navigate.
     */
    override fun getChildren(): Collection<AbstractTreeNode<*>> =
        if (value.isDirectory) remoteChildren(project!!, value, settings) else emptyList()

    override fun isAlwaysLeaf(): Boolean = !value.isDirectory
    /**
     * Directories show an expander before any listing has been read.
     */
    override fun isAlwaysShowPlus(): Boolean = value.isDirectory

    override fun update(presentation: PresentationData) {
        presentation.setIcon(
            if (value.isDirectory) AllIcons.Nodes.Folder
            else FileTypeManager.getInstance().getFileTypeByFileName(value.name).icon
        )
        presentation.addText(value.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
        // Clean adds no suffix, Pending and Uploading get a gray italic one, Failed and Conflict a
        // red one; the failure or conflict message itself is shown only in the editor banner.
        when (val state = value.uploadState) {
            UploadState.Clean -> {}
            UploadState.Pending ->
                presentation.addText("  not uploaded", SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
            UploadState.Uploading ->
                presentation.addText("  uploading…", SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
            is UploadState.Failed ->
                presentation.addText("  upload failed", SimpleTextAttributes.ERROR_ATTRIBUTES)
            is UploadState.Conflict ->
                presentation.addText("  conflict with server", SimpleTextAttributes.ERROR_ATTRIBUTES)
        }
    }

    override fun getVirtualFile(): VirtualFile = value

    /**
     * The "/" appended to the directory path stops false prefix matches: a directory "data"
     * contains "data/a.csv" but not "data2/a.csv", and a file on another server never matches.
     */
    override fun contains(file: VirtualFile): Boolean =
        file is RemoteJupyterVirtualFile && file.serverId == value.serverId &&
            (file == value || (value.isDirectory && file.remotePath.startsWith(value.remotePath + "/")))

    override fun canNavigate(): Boolean = !value.isDirectory
    override fun canNavigateToSource(): Boolean = !value.isDirectory

    override fun navigate(requestFocus: Boolean) {
        if (value.isDirectory) return
        RemoteFileTransfers.getInstance(project!!).open(value)
    }
}
