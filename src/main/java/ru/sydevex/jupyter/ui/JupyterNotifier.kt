/*
 * Posts IDE balloon notifications at three severities through one private helper that builds a
 * fresh notification on each call.
 */
package ru.sydevex.jupyter.ui

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/**
 * Balloons of the "OpenIDE Jupyter" group. Callable from any thread: a notification may be
 * posted off the EDT; a null project shows it application-wide.
 */
internal object JupyterNotifier {
    fun info(project: Project?, title: String, content: String) = notify(project, title, content, NotificationType.INFORMATION)

    fun warn(project: Project?, title: String, content: String) = notify(project, title, content, NotificationType.WARNING)

    fun error(project: Project?, title: String, content: String) = notify(project, title, content, NotificationType.ERROR)

    private fun notify(project: Project?, title: String, content: String, type: NotificationType) {
        // This notifier and IpynbDocumentSaveListener share this group id, so their balloons
        // appear under one group.
        NotificationGroupManager.getInstance()
            .getNotificationGroup(IpynbDocumentSaveListener.NOTIFICATION_GROUP_ID)
            .createNotification(title, content, type)
            .notify(project)
    }
}
