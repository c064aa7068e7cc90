package ru.sydevex.io

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId

/**
 * The id of the first non-bundled plug-in that has a class on the throwable's stack, from the
 * host's plug-in descriptors; null when only the host and bundled plug-ins are on it.
 */
class OpenIdePluginUtilImpl : OpenIdePluginUtil {
    override fun findNonBundledPluginId(t: Throwable): PluginId? =
        t.stackTrace.asSequence()
            .mapNotNull { PluginManagerCore.getPluginByClassName(it.className) }
            .firstOrNull { PluginManagerCore.getPlugin(it)?.isBundled == false }
}
