// Stand-in for the IntelliJ Platform: the registry of keys that plugin.xml declares with `registryKey`.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.attr
import com.intellij.openapi.extensions.ExtensionsRegistry
import java.util.MissingResourceException

class RegistryManager private constructor() {
    /** A key no plugin.xml declares is refused. */
    fun get(key: String): RegistryValue {
        val decl = ExtensionsRegistry.declarations("com.intellij.registryKey").firstOrNull { it.element.attr("key") == key }
            ?: throw MissingResourceException("Registry key $key is not declared", RegistryManager::class.java.name, key)
        return RegistryValue(key, decl.element.attr("defaultValue") ?: "")
    }

    companion object {
        private val INSTANCE = RegistryManager()

        @JvmStatic
        fun getInstance(): RegistryManager = INSTANCE
    }
}

/** A registry value: a system property of the key's name, else the declared default. */
class RegistryValue(private val key: String, private val defaultValue: String) {
    /**
     * Values set in the IntelliJ Platform's Registry dialog also count there; here only the
     * property and default.
     */
    fun asBoolean(): Boolean = (System.getProperty(key) ?: defaultValue).toBoolean()
}
