// Stand-in for the IntelliJ Platform: what an action sees around it (project, editor, file ...), by data key name.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    DataContext EMPTY_CONTEXT = dataId -> null;

    Object getData(String dataId);

    @SuppressWarnings("unchecked")
    default <T> T getData(DataKey<T> key) { return (T) getData(key.getName()); }
}
