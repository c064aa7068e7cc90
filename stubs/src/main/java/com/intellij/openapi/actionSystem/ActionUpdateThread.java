// Stand-in for the IntelliJ Platform: the thread an action's update runs on (the stand-in runs it where it is asked).
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { BGT, EDT }
