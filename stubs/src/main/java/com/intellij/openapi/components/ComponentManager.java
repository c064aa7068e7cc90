// Stand-in for the IntelliJ Platform: something that holds services and a message bus (the application, a project).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {
    MessageBus getMessageBus();

    <T> T getService(Class<T> serviceClass);

    boolean isDisposed();

    /** True once this is disposed: for an invokeLater that must not run after it. */
    default Condition<?> getDisposed() {
        return o -> isDisposed();
    }
}
