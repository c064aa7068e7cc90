// Stand-in for the IntelliJ Platform: a typed handle on an extension point, by its qualified name.
package com.intellij.openapi.extensions

import java.util.function.Consumer
import java.util.function.Predicate

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T>
        get() = ExtensionsRegistry.instances(name) as List<T>

    fun hasAnyExtensions(): Boolean = extensionList.isNotEmpty()

    fun forEachExtensionSafe(consumer: Consumer<in T>) {
        for (e in extensionList) {
            try {
                consumer.accept(e)
            } catch (t: Throwable) {
                // Failures go to standard error here; the platform reports them through its
                // logger.
                System.err.println("[host] extension $e of $name failed: $t")
            }
        }
    }

    fun findFirstSafe(predicate: Predicate<in T>): T? = extensionList.firstOrNull { runCatching { predicate.test(it) }.getOrDefault(false) }

    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
