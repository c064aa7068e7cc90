// Stand-in for the IntelliJ Platform: marks an action shown at the right end of a toolbar.
package com.intellij.openapi.actionSystem;

public interface RightAlignedToolbarAction {
}
