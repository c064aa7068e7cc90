// Stand-in for the IntelliJ Platform: the topic notifications are published on when shown.
package com.intellij.notification;

import com.intellij.util.messages.Topic;

public interface Notifications {
    Topic<Notifications> TOPIC = Topic.create("Notifications", Notifications.class);

    default void notify(Notification notification) {}
}
