/*
 * Shows a one-line text message as a leaf in the Remote Files tree. The node has no children and
 * never claims any file, so looking up a file in the tree never lands on it. An error message gets
 * an error icon and red text; a plain message gets gray text and no icon.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes

/** A leaf message line in the Remote Files tree, plain or an error. */
internal class RemoteMessageNode(
    project: Project,
    message: String,
    private val error: Boolean,
    settings: ViewSettings,
) : ProjectViewNode<String>(project, message, settings) {

    override fun getChildren(): Collection<AbstractTreeNode<*>> = emptyList()
    override fun isAlwaysLeaf(): Boolean = true
    /**
     * No file lives under a message, so the tree never selects this node for a file.
     */
    override fun contains(file: VirtualFile): Boolean = false

    override fun update(presentation: PresentationData) {
        if (error) presentation.setIcon(AllIcons.General.Error)
        presentation.addText(value, if (error) SimpleTextAttributes.ERROR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
}
