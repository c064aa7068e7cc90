// Stand-in for the IntelliJ Platform: whether a provider's editor hides or comes with the default one.
package com.intellij.openapi.fileEditor;

public enum FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR, HIDE_OTHER_EDITORS }
