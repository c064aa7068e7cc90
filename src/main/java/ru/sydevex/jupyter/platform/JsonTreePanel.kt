package ru.sydevex.jupyter.platform

import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeSelectionModel
import kotlinx.serialization.json.JsonElement
import ru.sydevex.jupyter.output.JsonTreeBuilder

/**
 * Interactive JSON tree for notebook output, built from a
 * [kotlinx.serialization JsonElement][JsonElement]. Pure Swing — no JCEF — so it works regardless
 * of the browser runtime.
 */
class JsonTreePanel : JPanel(BorderLayout()) {

    private val tree = Tree().apply {
        isRootVisible = true
        selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
    }

    /** The element currently shown, so the factory can detect SAME vs COMPATIBLE on rebuild. */
    var currentElement: JsonElement? = null
        private set

    init {
        add(JBScrollPane(tree), BorderLayout.CENTER)
    }

    fun setJson(element: JsonElement) {
        currentElement = element
        // A new model discards all previous expansion state.
        tree.model = DefaultTreeModel(JsonTreeBuilder.build(element))
        // Expand only a shallow head so the notebook cell doesn't mount an enormous tree.
        val shallow = minOf(tree.rowCount, 50)
        for (row in 0 until shallow) tree.expandRow(row)
    }
}
