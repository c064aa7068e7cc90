// Stand-in for the IntelliJ Platform: writes a state bean's properties as <option> elements and reads them back.
package com.intellij.util.xmlb

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.extensions.HostReflection
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * A bean's properties are its public getters (`getX`/`isX`) that have a setter, or that return a
 * collection or map (filled in place). Values: strings, numbers, booleans, enums, other beans, and
 * lists, sets and maps of those.
 */
object XmlSerializer {
    private class Prop(val name: String, val getter: Method, val setter: Method?) {
        val type: Type get() = getter.genericReturnType
    }

    private fun props(cls: Class<*>): List<Prop> = cls.methods.mapNotNull { m ->
        if (m.parameterCount != 0 || Modifier.isStatic(m.modifiers)) return@mapNotNull null
        if (m.declaringClass == Any::class.java || m.declaringClass == BaseState::class.java) return@mapNotNull null
        val base = when {
            m.name.startsWith("get") && m.name.length > 3 -> m.name.substring(3)
            m.name.startsWith("is") && m.name.length > 2 && m.returnType == Boolean::class.javaPrimitiveType -> m.name.substring(2)
            else -> return@mapNotNull null
        }
        val setter = cls.methods.firstOrNull { it.name == "set$base" && it.parameterCount == 1 }
        val inPlace = Collection::class.java.isAssignableFrom(m.returnType) || Map::class.java.isAssignableFrom(m.returnType)
        if (setter == null && !inPlace) null else Prop(base.replaceFirstChar { it.lowercase() }, m, setter)
    }.sortedBy { it.name }

    /** Appends one `<option>` per property of [bean] to [target]. */
    fun serializeInto(bean: Any, target: Element) {
        val doc = target.ownerDocument
        for (p in props(bean.javaClass)) {
            val value = p.getter.invoke(bean) ?: continue
            val option = doc.createElement("option")
            option.setAttribute("name", p.name)
            if (isScalar(value.javaClass)) option.setAttribute("value", scalarText(value)) else option.appendChild(valueElement(doc, value))
            target.appendChild(option)
        }
    }

    private fun valueElement(doc: Document, value: Any): Element = when (value) {
        is Collection<*> -> doc.createElement("list").also { list ->
            for (item in value) {
                if (item == null) continue
                list.appendChild(if (isScalar(item.javaClass)) doc.createElement("option").also { it.setAttribute("value", scalarText(item)) } else valueElement(doc, item))
            }
        }
        is Map<*, *> -> doc.createElement("map").also { map ->
            for ((k, v) in value) {
                if (k == null || v == null) continue
                val entry = doc.createElement("entry")
                entry.setAttribute("key", scalarText(k))
                if (isScalar(v.javaClass)) entry.setAttribute("value", scalarText(v)) else entry.appendChild(valueElement(doc, v))
                map.appendChild(entry)
            }
        }
        else -> doc.createElement(value.javaClass.simpleName).also { serializeInto(value, it) }
    }

    fun <T : Any> deserialize(element: Element, cls: Class<T>): T = HostReflection.newInstance(cls).also { deserializeInto(it, element) }

    /** Sets [bean]'s properties from the `<option>` children of [element]; unknown options are skipped. */
    fun deserializeInto(bean: Any, element: Element) {
        val byName = props(bean.javaClass).associateBy { it.name }
        for (option in children(element, "option")) {
            val p = byName[option.getAttribute("name")] ?: continue
            val value = if (option.hasAttribute("value")) scalar(option.getAttribute("value"), rawClass(p.type))
            else children(option).firstOrNull()?.let { read(it, p.type) } ?: continue
            set(bean, p, value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun set(bean: Any, p: Prop, value: Any?) {
        if (p.setter != null) {
            p.setter.invoke(bean, value)
            return
        }
        when (val current = p.getter.invoke(bean)) {
            is MutableCollection<*> -> (current as MutableCollection<Any?>).apply { clear(); addAll(value as Collection<Any?>) }
            is MutableMap<*, *> -> (current as MutableMap<Any?, Any?>).apply { clear(); putAll(value as Map<Any?, Any?>) }
        }
    }

    private fun read(e: Element, type: Type): Any? {
        val raw = rawClass(type)
        val args = (type as? ParameterizedType)?.actualTypeArguments
        return when (e.tagName) {
            "list" -> {
                val itemType = args?.getOrNull(0) ?: String::class.java
                val items = children(e).map { if (it.tagName == "option") scalar(it.getAttribute("value"), rawClass(itemType)) else read(it, itemType) }
                if (Set::class.java.isAssignableFrom(raw)) LinkedHashSet(items) else ArrayList(items)
            }
            "map" -> {
                val keyType = rawClass(args?.getOrNull(0) ?: String::class.java)
                val valueType = args?.getOrNull(1) ?: String::class.java
                children(e, "entry").associateTo(LinkedHashMap()) {
                    scalar(it.getAttribute("key"), keyType) to
                        (if (it.hasAttribute("value")) scalar(it.getAttribute("value"), rawClass(valueType)) else children(it).firstOrNull()?.let { c -> read(c, valueType) })
                }
            }
            else -> deserialize(e, raw)
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is java.lang.reflect.WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    private fun isScalar(c: Class<*>) = c == String::class.java || c.isPrimitive || c.isEnum || Number::class.java.isAssignableFrom(c) ||
        c == java.lang.Boolean::class.java || c == java.lang.Character::class.java

    private fun scalarText(v: Any): String = if (v is Enum<*>) v.name else v.toString()

    private fun scalar(text: String, type: Class<*>): Any? = when (type) {
        Any::class.java -> text
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> text.toFloat()
        else -> HostReflection.convert(text, type)
    }

    internal fun children(e: Element, tag: String? = null): List<Element> {
        val out = ArrayList<Element>()
        var n = e.firstChild
        while (n != null) {
            if (n is Element && (tag == null || n.tagName == tag)) out.add(n)
            n = n.nextSibling
        }
        return out
    }
}
