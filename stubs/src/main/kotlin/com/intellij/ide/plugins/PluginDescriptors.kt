// Stand-in for the IntelliJ Platform: plug-in descriptors read from every META-INF/plugin.xml on the class path.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import org.w3c.dom.Element
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

/**
 * One plugin.xml. A class belongs to the plug-in when its name starts with the descriptor's `package`
 * attribute (or, without one, when it comes from the same class-path entry as the plugin.xml).
 */
class IdeaPluginDescriptorImpl(
    val pluginId: PluginId,
    val name: String,
    val isBundled: Boolean,
    val packagePrefix: String?,
    val classLoader: ClassLoader,
    val root: Element,
    private val location: String,
) {
    fun ownsClass(className: String): Boolean {
        if (packagePrefix != null) return className.startsWith("$packagePrefix.")
        val cls = runCatching { Class.forName(className, false, classLoader) }.getOrNull() ?: return false
        val source = cls.protectionDomain?.codeSource?.location?.toString() ?: return false
        return source == location
    }

    override fun toString(): String = pluginId.idString
}

object PluginManagerCore {
    @Volatile
    var plugins: List<IdeaPluginDescriptorImpl> = emptyList()
        private set

    /** Reads every META-INF/plugin.xml the loader sees; those next to the host's own classes are bundled. */
    fun loadFromClassPath(loader: ClassLoader): List<IdeaPluginDescriptorImpl> {
        val hostLocation = PluginManagerCore::class.java.protectionDomain.codeSource.location.toString()
        val factory = DocumentBuilderFactory.newInstance()
        val seen = LinkedHashMap<String, IdeaPluginDescriptorImpl>()
        for (url in loader.getResources("META-INF/plugin.xml").toList()) {
            val root = url.openStream().use { factory.newDocumentBuilder().parse(it) }.documentElement
            val id = root.childText("id") ?: root.childText("name") ?: continue
            val location = classPathEntryOf(url)
            // A repeated id keeps the first descriptor found, where the platform keeps the newer
            // version.
            seen.putIfAbsent(id, IdeaPluginDescriptorImpl(
                PluginId.getId(id), root.childText("name") ?: id, location == hostLocation,
                root.getAttribute("package").ifEmpty { null }, loader, root, location,
            ))
        }
        // The host's own descriptor first, so its extension points are declared before plug-ins use them.
        plugins = seen.values.sortedBy { !it.isBundled }
        return plugins
    }

    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptorImpl? = plugins.firstOrNull { it.pluginId == id }

    @JvmStatic
    fun isPluginInstalled(id: PluginId): Boolean = getPlugin(id) != null

    @JvmStatic
    fun getPluginByClassName(className: String): PluginId? = plugins.firstOrNull { it.ownsClass(className) }?.pluginId

    private fun classPathEntryOf(url: URL): String {
        val s = url.toString()
        return when {
            s.startsWith("jar:") -> s.removePrefix("jar:").substringBefore("!/")
            else -> s.removeSuffix("META-INF/plugin.xml")
        }
    }
}

internal fun Element.childText(tag: String): String? =
    children(tag).firstOrNull()?.textContent?.trim()?.ifEmpty { null }

/** The direct child elements, optionally only those with the given tag. */
fun Element.children(tag: String? = null): List<Element> {
    val out = ArrayList<Element>()
    var n = firstChild
    while (n != null) {
        if (n is Element && (tag == null || n.tagName == tag)) out.add(n)
        n = n.nextSibling
    }
    return out
}

/** An attribute, or null when absent or empty. */
fun Element.attr(name: String): String? = getAttribute(name).ifEmpty { null }
