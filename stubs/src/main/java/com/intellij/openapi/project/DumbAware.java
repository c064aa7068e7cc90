// Stand-in for the IntelliJ Platform: marks something that may run while indexes are built (the stand-in never indexes).
package com.intellij.openapi.project;

public interface DumbAware {
}
