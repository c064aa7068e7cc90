// Stand-in for the IntelliJ Platform: an action shown in a notification; it gets the notification when performed.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.DumbAwareAction;

public abstract class NotificationAction extends DumbAwareAction {
    /** The data key under which the host puts the notification an action is performed from. */
    public static final DataKey<Notification> NOTIFICATION = DataKey.create("Notification");

    public NotificationAction(String text) { super(text); }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);

    @Override
    public final void actionPerformed(AnActionEvent e) {
        actionPerformed(e, e.getData(NOTIFICATION));
    }

    public static NotificationAction createSimple(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override public void actionPerformed(AnActionEvent e, Notification notification) { action.run(); }
        };
    }

    public static NotificationAction createSimpleExpiring(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override public void actionPerformed(AnActionEvent e, Notification notification) {
                if (notification != null) notification.expire();
                action.run();
            }
        };
    }
}
