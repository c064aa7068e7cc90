/*
 * Adds one node per visible remote server to the children of the Project view's root node. Every
 * other level of the tree, and every session without an active license, is passed through
 * unchanged.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.settings.JupyterServersSettings

/** Adds a node per visible server to the Project tree. */
class RemoteServersTreeStructureProvider : TreeStructureProvider, DumbAware {

    override fun modify(
        parent: AbstractTreeNode<*>,
        children: Collection<AbstractTreeNode<*>>,
        settings: ViewSettings,
    ): Collection<AbstractTreeNode<*>> {
        // Only the project root gets server nodes. Nested nodes return their children as they are.
        if (parent !is ProjectViewProjectNode) return children
        val project = parent.project ?: return children
        if (!JupyterLicense.isActive()) return children

        val servers = RemoteServerFiles.getInstance(project).visibleServers()
        if (servers.isEmpty()) return children

        val files = RemoteServerFiles.getInstance(project)
        // Each server entry becomes a node rooted at that server's root file, taken from
        // RemoteServerFiles.
        val nodes = servers.map { it: JupyterServersSettings.ServerEntry -> RemoteServerNode(project, files.root(it), settings) }
        // The existing children are kept, and the server nodes are appended after them.
        return children + nodes
    }
}
