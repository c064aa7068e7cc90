// Stand-in for the IntelliJ Platform: the Project view: the project folder's tree as the registered
// treeStructureProvider extensions change it; refresh() builds its top level again.
package com.intellij.ide.projectView

import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ProjectView(private val project: Project) {
    private val root = ProjectViewProjectNode(project, ViewSettings.DEFAULT)

    /** The nodes under the root as last built. */
    @Volatile
    var topLevel: List<AbstractTreeNode<*>> = emptyList()
        private set

    /** The children the view shows under [node]: its own, changed by each provider in turn, lighter first. */
    fun childrenOf(node: AbstractTreeNode<*>): List<AbstractTreeNode<*>> {
        var children: Collection<AbstractTreeNode<*>> = node.getChildren()
        // Every provider gets ViewSettings.DEFAULT here, where the platform passes the settings of
        // the view's pane.
        for (provider in PROVIDERS.extensionList) children = provider.modify(node, children, ViewSettings.DEFAULT)
        return children.sortedBy { it.getWeight() }
    }

    fun refresh() {
        if (!project.isDisposed) topLevel = childrenOf(root)
    }

    companion object {
        private val PROVIDERS = ExtensionPointName<TreeStructureProvider>("com.intellij.treeStructureProvider")

        @JvmStatic
        fun getInstance(project: Project): ProjectView = project.getService(ProjectView::class.java)
    }
}
