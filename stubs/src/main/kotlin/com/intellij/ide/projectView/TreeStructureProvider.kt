// Stand-in for the IntelliJ Platform: changes the children the Project view shows under a node (treeStructureProvider extension).
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode

interface TreeStructureProvider {
    fun modify(parent: AbstractTreeNode<*>, children: Collection<AbstractTreeNode<*>>, settings: ViewSettings): Collection<AbstractTreeNode<*>>
}
