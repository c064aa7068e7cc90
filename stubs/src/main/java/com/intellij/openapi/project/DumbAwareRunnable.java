// Stand-in for the IntelliJ Platform: a runnable that may run while the project is indexing.
package com.intellij.openapi.project;

public interface DumbAwareRunnable extends Runnable, DumbAware {
}
