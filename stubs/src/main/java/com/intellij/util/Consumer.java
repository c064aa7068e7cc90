// Stand-in for the IntelliJ Platform: a callback that takes one value.
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> {
    void consume(T t);
}
