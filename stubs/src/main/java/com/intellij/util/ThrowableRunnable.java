// Stand-in for the IntelliJ Platform: a piece of code that may throw.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<T extends Throwable> {
    void run() throws T;
}
