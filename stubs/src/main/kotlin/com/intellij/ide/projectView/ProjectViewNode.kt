// Stand-in for the IntelliJ Platform: a node of the Project view, which may stand for files.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class ProjectViewNode<T : Any>(project: Project?, value: T, val settings: ViewSettings) : AbstractTreeNode<T>(project, value) {
    /** Whether [file] is this node's file or lies under it. */
    abstract fun contains(file: VirtualFile): Boolean

    open fun getVirtualFile(): VirtualFile? = null
}
