/*
 * Turns debugger variable JSON into tree nodes. fromDap reads the name, value, type and
 * variablesReference of one variable object. computePresentation shows these fields and, for
 * values tied to a frame, adds a popup that fetches a rich representation. computeChildren expands
 * a node on a pooled thread by fetching the variables under its reference and wrapping each one
 * the same way.
 */
package ru.sydevex.jupyter.debug

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NotebookXValue(
    name: String,
    private val dbg: KernelDebugClient,
    private val value: String,
    private val typeName: String?,
    private val variablesReference: Int,
    private val frameId: Int = -1,
) : XNamedValue(name) {

    override fun computePresentation(node: XValueNode, place: XValuePlace) {
        node.setPresentation(
            AllIcons.Debugger.Value,
            typeName,
            value,
            variablesReference > 0,
        )
        // Full value popup: asks the kernel for a rich representation of the
        // variable and shows its best text form.
        if (frameId >= 0) {
            node.setFullValueEvaluator(object : XFullValueEvaluator() {
                override fun startEvaluation(callback: XFullValueEvaluationCallback) {
                    ApplicationManager.getApplication().executeOnPooledThread {
                        // The kernel is queried by this node's name and frame id. bestText prefers
                        // plain text, then HTML with its tags stripped, then any other entry, and
                        // null leads to the error message.
                        val resp = dbg.richInspectVariables(name, frameId)
                        val text = RichInspect.bestText(resp?.body)
                        if (text != null) callback.evaluated(text)
                        else callback.errorOccurred("No rich representation")
                    }
                }
            })
        }
    }

    override fun computeChildren(node: XCompositeNode) {
        // Leaf values close at once with an empty list, without asking the kernel.
        if (variablesReference <= 0) {
            node.addChildren(XValueChildrenList.EMPTY, true)
            return
        }
        ApplicationManager.getApplication().executeOnPooledThread {
            val children = XValueChildrenList()
            val resp = dbg.variables(variablesReference)
            val vars = resp?.body?.get("variables")?.jsonArray
            vars?.forEach {
                val vo = it.jsonObject
                // Children are built without a frame id, so they never get the full-value popup.
                children.add(fromDap(vo, dbg))
            }
            node.addChildren(children, true)
        }
    }

    companion object {
        fun fromDap(o: JsonObject, dbg: KernelDebugClient, frameId: Int = -1): NotebookXValue {
            // Missing fields fall back: the name becomes "?", the value becomes empty, the type
            // becomes null, and the reference becomes 0, which makes the node a leaf.
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: "?"
            val value = o["value"]?.jsonPrimitive?.contentOrNull ?: ""
            val type = o["type"]?.jsonPrimitive?.contentOrNull
            val ref = o["variablesReference"]?.jsonPrimitive?.intOrNull ?: 0
            return NotebookXValue(name, dbg, value, type, ref, frameId)
        }
    }
}
