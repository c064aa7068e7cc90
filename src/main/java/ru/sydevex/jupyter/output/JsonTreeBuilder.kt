/*
 * Turns a parsed JSON element into a Swing tree of DefaultMutableTreeNode objects by recursing
 * through objects and arrays, so each value becomes one node labelled with its key or index.
 */
package ru.sydevex.jupyter.output

import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonTreeBuilder {
    fun build(element: JsonElement, name: String = "root"): DefaultMutableTreeNode = when (element) {
        is JsonObject -> DefaultMutableTreeNode("$name  {${element.size}}").apply {
            element.forEach { (k, v) -> add(build(v, k)) }
        }
        is JsonArray -> DefaultMutableTreeNode("$name  [${element.size}]").apply {
            // Array items are named by their index, so the third element of a list of numbers
            // shows as "[2]: 7".
            element.forEachIndexed { i, v -> add(build(v, "[$i]")) }
        }
        // JsonNull is matched before the general JsonPrimitive branch because JsonNull is itself a
        // JsonPrimitive.
        JsonNull -> DefaultMutableTreeNode("$name: null")
        is JsonPrimitive -> DefaultMutableTreeNode(
            "$name: " + (if (element.isString) "\"${element.content}\"" else element.content)
        )
    }
}
