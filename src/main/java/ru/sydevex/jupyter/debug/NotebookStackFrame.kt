/*
 * Represents one kernel stack frame in the debugger and loads its variables only when the node is
 * expanded. computeChildren runs on a pooled thread: it asks the client for the frame's scopes,
 * then for each scope's variables, and merges them by name. Each variable becomes a NotebookXValue
 * bound to this frame id, so its full value can later be inspected. Grouping nodes reported by
 * debugpy are placed after the ordinary variables.
 */
package ru.sydevex.jupyter.debug

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NotebookStackFrame(
    private val dbg: KernelDebugClient,
    private val frameId: Int,
    private val displayName: String,
    private val position: XSourcePosition?,
) : XStackFrame() {

    override fun getSourcePosition(): XSourcePosition? = position

    override fun customizePresentation(component: ColoredTextContainer) {
        component.append(displayName, SimpleTextAttributes.REGULAR_ATTRIBUTES)
        component.setIcon(AllIcons.Debugger.Frame)
    }

    override fun computeChildren(node: XCompositeNode) {
        ApplicationManager.getApplication().executeOnPooledThread {
            // Merge the variables of every scope into one list, keeping the
            // first occurrence of each name.
            val seen = LinkedHashMap<String, JsonObject>()
            // A null response or missing scopes array leaves nothing to merge, and the node then
            // receives a single empty, final batch.
            val scopesResp = dbg.scopes(frameId)
            val scopes = scopesResp?.body?.get("scopes")?.jsonArray
            scopes?.forEach { scope ->
                val so = scope.jsonObject
                // A missing or non-integer reference becomes 0, and scopes without a positive
                // reference are skipped because they have no variables to fetch.
                val ref = so["variablesReference"]?.jsonPrimitive?.intOrNull ?: 0
                if (ref <= 0) return@forEach
                val varsResp = dbg.variables(ref)
                val vars = varsResp?.body?.get("variables")?.jsonArray
                vars?.forEach {
                    val vo = it.jsonObject
                    val name = vo["name"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    seen.putIfAbsent(name, vo)
                }
            }

            val plain = XValueChildrenList()
            val groups = XValueChildrenList()
            for ((name, vo) in seen) {
                // Passing frameId enables the full-value popup for these top-level variables.
                val xv = NotebookXValue.fromDap(vo, dbg, frameId)
                if (name in DEBUGPY_GROUPS) groups.add(xv) else plain.add(xv)
            }
            // Group nodes go after the plain variables, in DAP order.
            node.addChildren(plain, groups.size() == 0)
            if (groups.size() > 0) node.addChildren(groups, true)
        }
    }

    companion object {
        // Names of the grouping nodes debugpy reports among the variables.
        private val DEBUGPY_GROUPS = setOf(
            "special variables",
            "function variables",
            "class variables",
            "protected variables",
            "private variables",
        )
    }
}
