// Stand-in for the IntelliJ Platform: how much of a file editor's state is asked for.
package com.intellij.openapi.fileEditor;

public enum FileEditorStateLevel { FULL, UNDO, NAVIGATION }
