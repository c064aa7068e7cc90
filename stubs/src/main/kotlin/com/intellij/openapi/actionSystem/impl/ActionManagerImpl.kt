// Stand-in for the IntelliJ Platform: the actions and groups of every plugin.xml `<actions>` block, created on first use.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.attr
import com.intellij.ide.plugins.children
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.extensions.HostReflection
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap

class ActionManagerImpl : ActionManager() {
    private class Declared(val element: Element, val plugin: IdeaPluginDescriptorImpl)

    private val declared = LinkedHashMap<String, Declared>()
    /** Group id → the ids (or separators, as null) it holds, from nesting, `<reference>` and `<add-to-group>`. */
    private val groupChildren = LinkedHashMap<String, MutableList<String?>>()
    private val actions = ConcurrentHashMap<String, AnAction>()
    private val ids = ConcurrentHashMap<AnAction, String>()

    init {
        for (plugin in PluginManagerCore.plugins) {
            for (block in plugin.root.children("actions")) readChildren(block, null, plugin)
        }
    }

    private fun readChildren(parent: Element, groupId: String?, plugin: IdeaPluginDescriptorImpl) {
        for (e in parent.children()) {
            when (e.tagName) {
                "action", "group" -> {
                    val id = e.attr("id") ?: e.attr("class") ?: continue
                    declared[id] = Declared(e, plugin)
                    if (groupId != null) groupChildren.getOrPut(groupId) { ArrayList() }.add(id)
                    for (add in e.children("add-to-group")) {
                        val target = add.attr("group-id") ?: continue
                        val list = groupChildren.getOrPut(target) { ArrayList() }
                        // Only the first anchor is honoured, and any other anchor appends; the
                        // platform also supports before and after with relative-to-action.
                        if (add.attr("anchor") == "first") list.add(0, id) else list.add(id)
                    }
                    if (e.tagName == "group") {
                        groupChildren.getOrPut(id) { ArrayList() }
                        readChildren(e, id, plugin)
                    }
                }
                "reference" -> if (groupId != null) (e.attr("ref") ?: e.attr("id"))?.let { groupChildren.getOrPut(groupId) { ArrayList() }.add(it) }
                "separator" -> if (groupId != null) groupChildren.getOrPut(groupId) { ArrayList() }.add(null)
            }
        }
    }

    override fun getAction(actionId: String): AnAction? = actions[actionId] ?: synchronized(this) {
        actions[actionId] ?: create(actionId)?.also { actions[actionId] = it; ids[it] = actionId }
    }

    private fun create(id: String): AnAction? {
        val d = declared[id] ?: return null
        val e = d.element
        val className = e.attr("class")
        val action: AnAction = if (className != null) {
            // An action whose class is missing is left out, as extensions are.
            val cls = try {
                Class.forName(className, true, d.plugin.classLoader)
            } catch (e: ClassNotFoundException) {
                System.err.println("[host] action $id not loaded (class missing: ${e.message})")
                return null
            }
            HostReflection.newInstance(cls) as AnAction
        } else if (e.tagName == "group") {
            DefaultActionGroup()
        } else {
            return null
        }
        val p = action.templatePresentation
        // Only the text and description attributes are read; the platform also takes text from the
        // plugin's resource bundle, loads the icon and binds keyboard shortcuts.
        e.attr("text")?.let { p.text = it }
        e.attr("description")?.let { p.description = it }
        if (action is ActionGroup) {
            e.attr("popup")?.let { action.isPopup = it.toBoolean() }
            if (action is DefaultActionGroup) {
                for (childId in groupChildren[id].orEmpty()) {
                    action.add(if (childId == null) Separator.getInstance() else getAction(childId) ?: continue)
                }
            }
        }
        return action
    }

    override fun getId(action: AnAction): String? = ids[action]

    override fun registerAction(actionId: String, action: AnAction) {
        // Replaces any action already under this id, while the platform reports the duplicate and
        // keeps the first.
        actions[actionId] = action
        ids[action] = actionId
    }

    override fun unregisterAction(actionId: String) {
        actions.remove(actionId)?.let { ids.remove(it) }
    }

    override fun getActionIdList(idPrefix: String): Array<String> =
        (declared.keys + actions.keys).filter { it.startsWith(idPrefix) }.distinct().toTypedArray()

    /** The ids a group holds (declared and added), for the launcher's listing. */
    fun childIds(groupId: String): List<String?> = groupChildren[groupId].orEmpty()
}
