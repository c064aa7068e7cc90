// Stand-in for the IntelliJ Platform: the extension points and extensions that the plugin.xml files declare.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.attr
import com.intellij.ide.plugins.children
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap

/** An `<extensionPoint>`: either an interface (extensions name a class) or a bean class (filled from attributes). */
class ExtensionPointDecl(val name: String, val interfaceName: String?, val beanClassName: String?, val plugin: IdeaPluginDescriptorImpl)

/** One extension element, e.g. `<fileEditorProvider implementation="..."/>` under `com.intellij`. */
class ExtensionDecl(val epName: String, val element: Element, val plugin: IdeaPluginDescriptorImpl) {
    /** The class an interface extension names, by the attribute names plugin.xml uses for it. */
    val implementationClassName: String?
        get() = IMPLEMENTATION_ATTRIBUTES.firstNotNullOfOrNull { element.attr(it) }

    companion object {
        private val IMPLEMENTATION_ATTRIBUTES = listOf("implementation", "implementationClass", "instance", "serviceImplementation", "class")
    }
}

object ExtensionsRegistry {
    private val points = LinkedHashMap<String, ExtensionPointDecl>()
    private val extensions = LinkedHashMap<String, MutableList<ExtensionDecl>>()
    private val instances = ConcurrentHashMap<String, List<Any>>()

    @Synchronized
    fun clear() {
        points.clear(); extensions.clear(); instances.clear()
    }

    /** Reads a descriptor's `<extensionPoints>` and `<extensions>`, keeping declaration order. */
    @Synchronized
    fun register(plugin: IdeaPluginDescriptorImpl) {
        val root = plugin.root
        for (ep in root.children("extensionPoints").flatMap { it.children("extensionPoint") }) {
            val name = ep.attr("qualifiedName") ?: "${plugin.pluginId.idString}.${ep.attr("name")}"
            points[name] = ExtensionPointDecl(name, ep.attr("interface"), ep.attr("beanClass"), plugin)
        }
        for (block in root.children("extensions")) {
            val ns = block.attr("defaultExtensionNs") ?: block.attr("xmlns") ?: "com.intellij"
            for (e in block.children()) {
                val epName = "$ns.${e.tagName}"
                extensions.getOrPut(epName) { ArrayList() }.add(ExtensionDecl(epName, e, plugin))
            }
        }
    }

    @Synchronized
    fun point(name: String): ExtensionPointDecl? = points[name]

    @Synchronized
    fun declarations(epName: String): List<ExtensionDecl> = extensions[epName]?.toList() ?: emptyList()

    /**
     * The extension objects of a point, created once on first use in declaration order. An extension whose
     * class is missing or that declines ([ExtensionNotApplicableException]) is left out.
     */
    fun instances(epName: String): List<Any> = instances[epName] ?: synchronized(this) {
        instances[epName] ?: declarations(epName).mapNotNull { create(it) }.also { instances[epName] = it }
    }

    private fun create(decl: ExtensionDecl): Any? {
        val point = point(decl.epName)
        return try {
            val loader = decl.plugin.classLoader
            if (point?.beanClassName != null) {
                fillBean(HostReflection.newInstance(Class.forName(point.beanClassName, true, loader)), decl.element)
            } else {
                val cls = decl.implementationClassName ?: return null
                HostReflection.newInstance(Class.forName(cls, true, loader))
            }
        } catch (_: ExtensionNotApplicableException) {
            null
        } catch (e: ClassNotFoundException) {
            System.err.println("[host] extension of ${decl.epName} not loaded (class missing: ${e.message})")
            null
        } catch (e: NoClassDefFoundError) {
            System.err.println("[host] extension of ${decl.epName} not loaded (class missing: ${e.message})")
            null
        }
    }

    /** A bean extension: each attribute sets the field of the same name. */
    private fun fillBean(bean: Any, element: Element): Any {
        val attrs = element.attributes
        for (i in 0 until attrs.length) {
            val a = attrs.item(i)
            // An attribute matches a field only by the field's Java name, whereas the IntelliJ
            // Platform binds bean attributes through @Attribute annotations, so an annotated name
            // that differs from its field sets nothing here.
            val field = generateSequence<Class<*>>(bean.javaClass) { it.superclass }
                .firstNotNullOfOrNull { c -> c.declaredFields.firstOrNull { it.name == a.nodeName } } ?: continue
            field.isAccessible = true
            field.set(bean, HostReflection.convert(a.nodeValue, field.type))
        }
        return bean
    }
}
