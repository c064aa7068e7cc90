// Stand-in for the IntelliJ Platform: a persistent component whose state is a BaseState object.
package com.intellij.openapi.components;

public abstract class SimplePersistentStateComponent<T extends BaseState> implements PersistentStateComponent<T> {
    private T state;

    protected SimplePersistentStateComponent(T initialState) { this.state = initialState; }

    @Override public final T getState() { return state; }

    @Override public void loadState(T state) { this.state = state; }
}
