// Stand-in for the IntelliJ Platform: how the host creates the plug-in's classes (constructor injection).
package com.intellij.openapi.extensions

import java.lang.reflect.InvocationTargetException

object HostReflection {
    /**
     * A Kotlin object's INSTANCE, else the first constructor whose parameters can all be taken from
     * [candidates] (by type), trying the longest first; the empty constructor last.
     */
    fun <T> newInstance(cls: Class<T>, vararg candidates: Any): T {
        cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls && java.lang.reflect.Modifier.isStatic(it.modifiers) }
            ?.let { @Suppress("UNCHECKED_CAST") return it.get(null) as T }
        for (c in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
            val args = c.parameterTypes.map { p -> candidates.firstOrNull { p.isInstance(it) } }
            if (args.any { it == null }) continue
            c.isAccessible = true
            try {
                @Suppress("UNCHECKED_CAST")
                return c.newInstance(*args.toTypedArray()) as T
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        throw IllegalStateException("No usable constructor in ${cls.name}")
    }

    /** Converts an attribute text to a field's type. */
    fun convert(text: String, type: Class<*>): Any? = when (type) {
        String::class.java -> text
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> text.toBoolean()
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> text.toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> text.toLong()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> text.toDouble()
        else -> if (type.isEnum) type.enumConstants.first { (it as Enum<*>).name == text } else text
    }
}
