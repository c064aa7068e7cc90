// Stand-in for the IntelliJ Platform: the host's tree (a plain Swing tree).
package com.intellij.ui.treeStructure

import javax.swing.JTree

open class Tree : JTree()
