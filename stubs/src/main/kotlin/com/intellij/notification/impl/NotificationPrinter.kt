// Stand-in for the IntelliJ Platform: the balloon: prints each notification shown and keeps it for the launcher.
package com.intellij.notification.impl

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.ui.HostQuestions
import java.util.concurrent.CopyOnWriteArrayList

class NotificationPrinter : Notifications {
    override fun notify(notification: Notification) {
        shown.add(notification)
        val actions = notification.actions.joinToString(" | ") { it.templatePresentation.text.orEmpty() }
        HostQuestions.out.println("[notification] ${notification.type} (${notification.groupId}) ${notification.title}: ${notification.content}" +
            if (actions.isEmpty()) "" else " [actions: $actions]")
    }

    companion object {
        /** Every notification shown since start, oldest first. */
        @JvmField
        val shown = CopyOnWriteArrayList<Notification>()
    }
}
