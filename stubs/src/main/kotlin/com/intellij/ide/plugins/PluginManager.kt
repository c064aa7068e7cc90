// Stand-in for the IntelliJ Platform: looking up the installed plug-ins (all of which the stand-in host has enabled).
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

class PluginManager private constructor() {
    /** The stand-in host is no development sandbox: it never reports the paid-module alias plug-in. */
    fun findEnabledPlugin(id: PluginId): IdeaPluginDescriptorImpl? =
        if (id.idString == PAID_MODULE_ALIAS) null else PluginManagerCore.getPlugin(id)

    companion object {
        private const val PAID_MODULE_ALIAS = "ru.sydevex.dev.paid-module-alias"
        private val instance = PluginManager()

        @JvmStatic
        fun getInstance(): PluginManager = instance
    }
}
