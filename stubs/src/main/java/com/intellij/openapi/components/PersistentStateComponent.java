// Stand-in for the IntelliJ Platform: a service whose state the host saves as XML and loads again.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    default void noStateLoaded() {}

    default void initializeComponent() {}
}
