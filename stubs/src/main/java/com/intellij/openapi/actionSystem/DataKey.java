// Stand-in for the IntelliJ Platform: a typed key into a data context.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataKey<T> {
    private static final Map<String, DataKey<?>> keys = new ConcurrentHashMap<>();
    private final String name;

    private DataKey(String name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public static <T> DataKey<T> create(String name) {
        return (DataKey<T>) keys.computeIfAbsent(name, DataKey::new);
    }

    public String getName() { return name; }

    @SuppressWarnings("unchecked")
    public T getData(DataContext dataContext) { return (T) dataContext.getData(name); }

    @Override public String toString() { return name; }
}
