// Stand-in for the IntelliJ Platform: something that lets go of what it holds when disposed.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
