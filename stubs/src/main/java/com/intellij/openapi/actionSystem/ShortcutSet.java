// Stand-in for the IntelliJ Platform: the keyboard shortcuts of an action.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public interface ShortcutSet {
    KeyStroke[] getKeyStrokes();
}
