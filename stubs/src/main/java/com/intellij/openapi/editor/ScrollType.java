// Stand-in for the IntelliJ Platform: where scrolling puts the caret in view.
package com.intellij.openapi.editor;

public enum ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
