// Stand-in for the IntelliJ Platform: the Project view's root: the files and folders of the project folder.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class ProjectViewProjectNode(project: Project, settings: ViewSettings) : ProjectViewNode<Project>(project, project, settings) {
    private val baseDir: VirtualFile?
        get() = value.basePath?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it)) }

    /**
     * Lists the project folder's entries by name as plain file nodes, where the platform's root
     * shows module or content-root nodes built from PSI; with no base path or folder the root is
     * empty.
     */
    override fun getChildren(): Collection<AbstractTreeNode<*>> =
        baseDir?.children.orEmpty().sortedBy { it.name }.map { FileNode(value, it, settings) }

    override fun update(presentation: PresentationData) {
        presentation.addText(value.name, com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }

    override fun contains(file: VirtualFile): Boolean = baseDir?.let { isUnder(file, it) } == true

    /** A file or folder on disk; opening it opens the file in an editor. */
    private class FileNode(project: Project, file: VirtualFile, settings: ViewSettings) : ProjectViewNode<VirtualFile>(project, file, settings) {
        override fun getChildren(): Collection<AbstractTreeNode<*>> =
            value.children.orEmpty().sortedBy { it.name }.map { FileNode(project!!, it, settings) }

        override fun update(presentation: PresentationData) {
            presentation.setIcon(if (value.isDirectory) AllIcons.Nodes.Folder else value.fileType.icon)
            presentation.addText(value.name, com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES)
        }

        override fun isAlwaysLeaf(): Boolean = !value.isDirectory
        override fun getVirtualFile(): VirtualFile = value
        override fun contains(file: VirtualFile): Boolean = isUnder(file, value)
        override fun canNavigate(): Boolean = !value.isDirectory
        override fun navigate(requestFocus: Boolean) {
            com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project!!).openFile(value, requestFocus)
        }
    }
}

private fun isUnder(file: VirtualFile, dir: VirtualFile): Boolean = file.path == dir.path || file.path.startsWith(dir.path + "/")
