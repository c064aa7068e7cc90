// Stand-in for the IntelliJ Platform: the notification groups declared by `<notificationGroup id=...>`.
package com.intellij.notification.impl

import com.intellij.ide.plugins.attr
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.extensions.ExtensionsRegistry
import java.util.concurrent.ConcurrentHashMap

class NotificationGroupManagerImpl : NotificationGroupManager {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    init {
        for (d in ExtensionsRegistry.declarations("com.intellij.notificationGroup")) {
            val id = d.element.attr("id") ?: continue
            // Only the id is read; the platform also applies displayType and the other declared
            // attributes.
            groups[id] = NotificationGroup(id)
        }
    }

    /** Null for a group no plugin.xml declares (as in the IDE). */
    override fun getNotificationGroup(groupId: String): NotificationGroup? = groups[groupId]

    override fun isGroupRegistered(groupId: String): Boolean = groups.containsKey(groupId)
}
