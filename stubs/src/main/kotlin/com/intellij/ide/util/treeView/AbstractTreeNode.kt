// Stand-in for the IntelliJ Platform: a node of a tree view (its value, children and how it is shown).
package com.intellij.ide.util.treeView

import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T : Any>(val project: Project?, val value: T) {
    abstract fun getChildren(): Collection<AbstractTreeNode<*>>

    /** Fills in how the node is shown: icon and text fragments. */
    protected abstract fun update(presentation: PresentationData)

    /** The node's look, asked afresh each time. */
    val presentation: PresentationData
        get() = PresentationData().also { update(it) }

    open fun isAlwaysLeaf(): Boolean = false

    open fun isAlwaysShowPlus(): Boolean = false

    /** Nodes with a lower weight come first among their siblings. */
    open fun getWeight(): Int = 30

    open fun canNavigate(): Boolean = false

    open fun canNavigateToSource(): Boolean = false

    open fun navigate(requestFocus: Boolean) {}

    override fun toString(): String = presentation.presentableText
}
