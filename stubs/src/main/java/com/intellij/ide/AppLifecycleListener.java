// Stand-in for the IntelliJ Platform: hears the application start and close.
package com.intellij.ide;

import com.intellij.util.messages.Topic;

import java.util.List;

public interface AppLifecycleListener {
    Topic<AppLifecycleListener> TOPIC = new Topic<>("Application lifecycle notifications", AppLifecycleListener.class);

    default void appFrameCreated(List<String> commandLineArgs) {}

    default void appStarted() {}

    default void appWillBeClosed(boolean isRestart) {}

    default void appClosing() {}
}
