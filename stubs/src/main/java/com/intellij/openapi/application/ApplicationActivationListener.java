// Stand-in for the IntelliJ Platform: told when the IDE's windows gain or lose the focus of the desktop.
package com.intellij.openapi.application;

import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.messages.Topic;

public interface ApplicationActivationListener {
    Topic<ApplicationActivationListener> TOPIC = new Topic<>("Application activation", ApplicationActivationListener.class);

    default void applicationActivated(IdeFrame ideFrame) {}

    default void applicationDeactivated(IdeFrame ideFrame) {}
}
