// Stand-in for the IntelliJ Platform: installs and enables the plug-ins suggested to the user.
package com.intellij.openapi.updateSettings.impl.pluginsAdvertisement

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

object PluginsAdvertiser {
    /**
     * Plug-ins the host already has are enabled as they are. The others would come from a plugin repository, and
     * the stand-in host has none: they are reported as not found, nothing is asked, and [onSuccess] is not run.
     */
    @JvmStatic
    fun installAndEnable(project: Project?, pluginIds: Set<PluginId>, showDialog: Boolean, onSuccess: Runnable) {
        val missing = pluginIds.filterNot { PluginManagerCore.isPluginInstalled(it) }
        if (missing.isNotEmpty()) {
            Notification(
                "Plugins Suggestion", "Install plugins",
                "Not found in the plugin repository: ${missing.joinToString { it.idString }}", NotificationType.ERROR,
            ).notify(project)
            return
        }
        onSuccess.run()
    }
}
